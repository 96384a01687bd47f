package freemap.hikar.opengl

/** A mesh as ObjParser reads it: interleaved x, y, z, u, v per vertex, and the triangles' vertex indices. */
class Model(val vertices: FloatArray, val indices: ShortArray)
