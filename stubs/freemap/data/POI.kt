// Stand-in for the map-data library's POI (the library is not to be had): a point of interest, projected.
package freemap.data

class POI(val point: Point) {
    val unprojectedPoint get() = Mercator.unproject(point)
}
