// STAND-IN for the outside library bruma.master (a CDS/ISIS database reader), which no package
// registry serves. A small reader of CDS/ISIS master files (.mst with its .xrf) with only the
// members that SplitPrePrint calls, after the layout of the CDS/ISIS manual's appendix ("Master
// file structure and record format", "Crossreference file"): little-endian integers, blocks of 512
// bytes counted from 1, field contents in ISO-8859-1.
package bruma.master

import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.nio.{ByteBuffer, ByteOrder}

import scala.jdk.CollectionConverters._

class Field(val tag: Int,
            content: String) {
  def getContent: String = content
}

class Record(val isActive: Boolean,
             fields: Seq[Field]) {
  // Occurrences count from 1; an absent occurrence throws.
  def getField(tag: Int,
               occ: Int): Field = getFieldList(tag).get(occ - 1)

  def getFieldList(tag: Int): java.util.List[Field] = fields.filter(_.tag == tag).asJava
}

class Master(path: String) {
  private val name = path.replaceFirst("\\.mst$", "")
  private val mst = new RandomAccessFile(name + ".mst", "r")
  private val xrf = new RandomAccessFile(name + ".xrf", "r")

  private def read(file: RandomAccessFile,
                   pos: Long,
                   size: Int): ByteBuffer = {
    val bytes = new Array[Byte](size)
    file.seek(pos)
    file.readFully(bytes)
    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
  }

  // Each xrf block holds its number (XRFPOS) and then the pointers of 127 MFNs.
  private def pointer(mfn: Int): Int = read(xrf, (mfn - 1) / 127 * 512L + 4 + (mfn - 1) % 127 * 4, 4).getInt

  // pointer = XRFMFB * 2048 + XRFMFP; a negative XRFMFB marks a logically deleted record, whose
  // STATUS in the leader is 1. The 512 and 1024 flags of XRFMFP are not part of the offset.
  private def record(pointer: Int): Record = {
    val pos = (math.abs(Math.floorDiv(pointer, 2048)) - 1) * 512L + (Math.floorMod(pointer, 2048) & 511)
    val rec = read(mst, pos, read(mst, pos, 18).getShort(4) & 0xFFFF)
    def short(at: Int): Int = rec.getShort(at) & 0xFFFF
    // Leader: MFN, MFRL, MFBWB, MFBWP, BASE (12), NVF (14), STATUS (16); then TAG, POS, LEN a field
    val fields = (0 until short(14)).map { dir =>
      val entry = 18 + dir * 6
      new Field(short(entry), new String(rec.array, short(12) + short(entry + 2), short(entry + 4),
        StandardCharsets.ISO_8859_1))
    }
    new Record(short(16) == 0, fields)
  }

  // In MFN order, without the physically deleted (-1, 0) and inexistent (0, 0) ones
  def iterator(): java.util.Iterator[Record] =
    (1 to (xrf.length / 512 * 127).toInt).iterator.map(pointer).filter(ptr => ptr != 0 && ptr != -2048)
      .map(record).asJava

  def close(): Unit = {
    mst.close()
    xrf.close()
  }
}

class MasterFactory(path: String) {
  def open(): Master = new Master(path)
}

object MasterFactory {
  def getInstance(path: String): MasterFactory = new MasterFactory(path)
}
