/*
 * Reads Wavefront OBJ text from a stream and turns it into one interleaved vertex array plus a
 * short index list for OpenGL drawing. Positions and texture coordinates are first collected into
 * flat float lists. Each face corner is reduced to a 0-based "position/texcoord" key, and every
 * distinct key becomes one output vertex, numbered by its place in the pairs list. Faces with
 * three, four or more corners are split into triangles. Keys are resolved into floats only after
 * the whole stream is read, so faces may refer to v and vt lines that come later in the file.
 */
package freemap.hikar.opengl

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

object ObjParser {
    /**
     * Returns null only when a NullPointerException is raised. Malformed numbers, out-of-range
     * indices and the quad check's error call all propagate to the caller. The stream is read to
     * its end but is not closed here.
     */
    fun parseObj(inp: InputStream): Model? {
        /* Each vertex is made up of 5 floats (3 for position + 2 for texture co-ordinates). */
        try {
            val vertices = arrayListOf<Float>()
            val textureCoordinates = arrayListOf<Float>()
            val indices = arrayListOf<Short>()

            val reader = BufferedReader(InputStreamReader(inp))
            // Holds the distinct position/texcoord keys in first-seen order, and a key's index in
            // this list is its output vertex number. Lookups with indexOf are linear, so the cost
            // of deduplication grows with the number of distinct corners.
            val pairs = arrayListOf<String>()

            var line = reader.readLine()

            while(line != null) {
                if(line.isNotEmpty()) {
                    // Splitting on runs of whitespace still yields empty tokens from leading or
                    // trailing spaces, so such lines fail the exact token-count checks below and
                    // are ignored.
                    val tokens = line.split("\\s+".toRegex())
                    if(tokens.size >= 2) {
                        when(tokens[0]) {
                            "v" -> {
                                // Only lines with exactly three coordinates are kept. They are
                                // stored rotated, so the file's z, x, y become x, y, z, three
                                // floats per vertex.
                                if (tokens.size == 4)
                                {
                                    vertices.add(tokens[3].toFloat()) // z -> x
                                    vertices.add(tokens[1].toFloat()) // x -> y
                                    vertices.add(tokens[2].toFloat()) // y -> z
                                }
                            }

                            "vt" -> {
                                // Any third coordinate is dropped, keeping exactly two floats per
                                // entry so the lookup below can use 2 * index.
                                if (tokens.size >= 3)
                                {
                                    textureCoordinates.add(tokens[1].toFloat())
                                    textureCoordinates.add(tokens[2].toFloat())
                                }
                            }

                            "f" -> {

                                when  {

                                    tokens.size == 4 -> {
                                        /* This is the process of handling faces (or the triangle indices of the faces.) */
                                        for (pairNum in 1..3) {
                                            val elements = tokens[pairNum].split("/".toRegex())
                                            // Only corners written as v/vt/vn are used; the normal
                                            // index is present but ignored.
                                            if (elements.size == 3) {
                                                /* Here face indices begin at 1, while the indices used internally in OpenGL start from 0.
                                                   Keep in mind that positions and texture co-ordinates are indexed separately. The indexes are converted from
                                                   string to integer, by subtracting 1 (because of the difference in counting convention.) */

                                                val index = "${elements[0].toInt() - 1}/${elements[1].toInt() - 1}"

                                                // Example: corners 1/1/1 2/2/1 3/3/1 give keys 0/0,
                                                // 1/1, 2/2 and indices 0, 1, 2. A later face 1/1/1
                                                // 3/3/1 4/4/1 reuses 0 and 2 and adds 3.
                                                val pairIndex = pairs.indexOf(index)

                                                if (pairIndex == -1) {
                                                    indices.add(pairs.size.toShort())
                                                    pairs.add(index)
                                                } else {
                                                    indices.add(pairIndex.toShort())
                                                }
                                            }
                                        }
                                    }

                                    tokens.size == 5 -> { // Quad
                                        val faceIndices = ShortArray(4)

                                        for(pair in 1..4) {
                                            val elements = tokens[pair].split("/".toRegex())

                                            if(elements.size == 3) {
                                                val v = elements[0]
                                                val vt = elements[1]

                                                // Only the quad path rejects zero or negative file
                                                // indices. It throws IllegalStateException, which
                                                // the catch below does not handle.
                                                if(!(v.toInt() - 1 >= 0 && vt.toInt() - 1 >= 0)) {
                                                    error("HELP! Indices cannot be less than 0")
                                                }

                                                val index = "${v.toInt() - 1}/${vt.toInt() - 1}"

                                                val pairIndex = pairs.indexOf(index)

                                                if(pairIndex == -1) {
                                                    faceIndices[pair - 1] = pairs.size.toShort()
                                                    pairs.add(index)
                                                }
                                                else {
                                                    faceIndices[pair - 1] = pairIndex.toShort()
                                                }
                                            }
                                        }

                                        // The quad a, b, c, d is split along the a–c diagonal into
                                        // triangles (a, b, c) and (c, d, a), keeping the corners'
                                        // winding order.
                                        indices.add(faceIndices[0])
                                        indices.add(faceIndices[1])
                                        indices.add(faceIndices[2])

                                        indices.add(faceIndices[2])
                                        indices.add(faceIndices[3])
                                        indices.add(faceIndices[0])
                                    }

                                    // Faces with five or more corners
                                    tokens.size > 5 -> {
                                        // One slot per corner, each holding that corner's output
                                        // vertex number.
                                        val indArr = ShortArray(tokens.size - 1)
                                        for(pair in 1 until tokens.size)
                                        {
                                            val elements = tokens[pair].split("/".toRegex())

                                            if(elements.size == 3) {
                                                val index = "${elements[0].toInt() - 1}/${elements[1].toInt() - 1}"

                                                val pairIndex = pairs.indexOf(index)

                                                if(pairIndex == -1) {
                                                    indArr[pair - 1] = pairs.size.toShort()
                                                    pairs.add(index)
                                                }
                                                else {
                                                    indArr[pair - 1] = pairIndex.toShort()
                                                }
                                            }
                                        }

                                        // Fan triangulation from the first corner, where n corners
                                        // give n-2 triangles. Example: six corners (tokens.size 7)
                                        // run i from 1 to 4, giving (0,1,2), (0,2,3), (0,3,4) and
                                        // (0,4,5).
                                        for(i in 1 until (tokens.size - 2)) {
                                            indices.add(indArr[0])
                                            indices.add(indArr[i])

                                            indices.add(indArr[i + 1])
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                line = reader.readLine()
            }

            // Interleaved layout with five floats per distinct pair, in the order x, y, z, u, v.
            val modelData = FloatArray(5 * pairs.size)
            val modelIndices = ShortArray(indices.size)

            for((pairNum, pair) in pairs.withIndex()) {
                // Keys always have the form "a/b" here, so groups has exactly two entries.
                val groups = pair.split("/".toRegex()) // Position / Texture co-ordinates.

                /* These indices were already made 0-based when the faces were parsed. */
                val vIndex = groups[0].toInt()
                val vtIndex = groups[1].toInt()

                // Example: key 2/1 reads position floats 6..8 and texture floats 2..3. An index
                // past the collected data throws IndexOutOfBoundsException instead of returning
                // null.
                modelData[5 * pairNum] = vertices[3 * vIndex] // Vertex X
                modelData[5 * pairNum + 1] = vertices[3 * vIndex + 1] // Vertex Y
                modelData[5 * pairNum + 2] = vertices[3 * vIndex + 2] //  Vertex Z

                modelData[5 * pairNum + 3] = textureCoordinates[2 * vtIndex] // Tex Coord X
                modelData[5 * pairNum + 4] = textureCoordinates[2 * vtIndex + 1] // Tex Coord Y
            }

            // Copies the boxed list into the primitive array that Model receives.
            for((indNum, index) in indices.withIndex()) {
                modelIndices[indNum] = index
            }
            return Model(modelData, modelIndices)
        }
        catch(npe: NullPointerException) {
            npe.printStackTrace()
            return null
        }
    }

}
