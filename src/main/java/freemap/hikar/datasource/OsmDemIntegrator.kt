package freemap.hikar.datasource

import freemap.data.POI
import freemap.datasource.FreemapDataset

class OsmDemIntegrator {
    /** Map tiles keyed by name. */
    class KeyedOSMTiles(private val tiles: Map<String, FreemapDataset> = mapOf()) {
        fun tilesAsMap() = tiles

        fun annotationIterator() = AnnotationIterator()

        /** Gives each POI of every tile in turn, then null. */
        inner class AnnotationIterator {
            // The POIs are copied into one list when the iterator is made, so POIs added to a tile
            // later are not seen.
            private val pois = tiles.values.flatMap { it.pois }.iterator()

            fun next(): POI? = if (pois.hasNext()) pois.next() else null
        }
    }
}
