/*
 * Checks ObjParser.parseObj on a small OBJ text. Vertices come out as z, x, y, u, v, and a corner
 * reused across faces keeps one index. Faces become triangles, and a face index below one raises
 * IllegalStateException.
 */
package freemap.hikar.opengl

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class ObjParserTest {
    @Test
    fun facesShareTheirCorners() {
        val obj = """
            v 1 2 3
            v 4 5 6
            v 7 8 9
            v 10 11 12
            vt 0 0
            vt 1 0
            vt 1 1
            vt 0 1
            f 1/1/1 2/2/1 3/3/1
            f 1/1/1 3/3/1 4/4/1 2/2/1
        """.trimIndent()
        val model = ObjParser.parseObj(obj.byteInputStream())!!
        // each vertex is the file's z, x, y, then u, v
        assertArrayEquals(
            floatArrayOf(3f, 1f, 2f, 0f, 0f, 6f, 4f, 5f, 1f, 0f, 9f, 7f, 8f, 1f, 1f, 12f, 10f, 11f, 0f, 1f),
            model.vertices, 0f
        )
        // The quad's corners 1,3,4,2 are 0,2,3,1 zero-based. They split into the first three
        // corners (0,2,3) and then the third, fourth and first (3,1,0).
        assertArrayEquals(shortArrayOf(0, 1, 2, 0, 2, 3, 3, 1, 0), model.indices)

        // a pentagon is a fan of three triangles from its first corner
        val withPentagon = ObjParser.parseObj("$obj\nv 13 14 15\nf 1/1/1 2/2/1 3/3/1 4/4/1 5/1/1".byteInputStream())!!
        assertArrayEquals(shortArrayOf(0, 1, 2, 0, 2, 3, 3, 1, 0, 0, 1, 2, 0, 2, 3, 0, 3, 4), withPentagon.indices)
    }

    @Test(expected = IllegalStateException::class)
    fun quadIndexBelowOneIsRefused() {
        // Index 0 in the first corner is below OBJ's one-based range.
        ObjParser.parseObj("v 0 0 0\nvt 0 0\nf 0/1/1 1/1/1 1/1/1 1/1/1".byteInputStream())
    }
}
