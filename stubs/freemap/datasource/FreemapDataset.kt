// Stand-in for the map-data library's FreemapDataset (the library is not to be had): one tile's ways and POIs.
package freemap.datasource

import freemap.data.POI
import freemap.data.Way

class FreemapDataset(val ways: MutableList<Way> = ArrayList(), val pois: MutableList<POI> = ArrayList())
