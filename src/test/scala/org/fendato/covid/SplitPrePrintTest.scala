/*
 * Builds a tiny CDS/ISIS master file (.mst) with its cross-reference (.xrf), little-endian byte by
 * byte, then checks that SplitPrePrint writes only the active records, with preprints and
 * published records in separate files.
 */
package org.fendato.covid

import java.io.File
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.file.Files
import java.nio.{ByteBuffer, ByteOrder}

import org.junit.Assert._
import org.junit.Test

class SplitPrePrintTest {
  private val dir: File = Files.createTempDirectory("covid").toFile

  // A CDS/ISIS record: leader (MFN, MFRL, MFBWB, MFBWP, BASE, NVF, STATUS), directory and fields
  private def record(mfn: Int, status: Int, fields: (Int, String)*): Array[Byte] = {
    // ISO-8859-1 gives one byte per character, so "São" keeps the length its directory entry
    // records.
    val data = fields.map(_._2.getBytes(ISO_8859_1))
    // The leader is 18 bytes and each directory entry 6, so BASE for the five fields of record 1
    // is 48.
    val base = 18 + 6 * fields.size
    val length = base + data.map(_.length).sum
    // An odd record length gets one pad byte. MFRL holds the padded length, and the reader uses
    // that value to size its read.
    val buffer = ByteBuffer.allocate(length + length % 2).order(ByteOrder.LITTLE_ENDIAN)
    buffer.putInt(mfn).putShort((length + length % 2).toShort).putInt(0).putShort(0.toShort)
      .putShort(base.toShort).putShort(fields.size.toShort).putShort(status.toShort)
    // POS counts from BASE, so the fold adds up the lengths of the fields before each one.
    data.zip(fields).foldLeft(0) { case (pos, (bytes, (tag, _))) =>
      buffer.putShort(tag.toShort).putShort(pos.toShort).putShort(bytes.length.toShort)
      pos + bytes.length
    }
    data.foreach(buffer.put)
    buffer.array
  }

  @Test def splitPrePrintWritesPreprintsAndPublished(): Unit = {
    val authors = Seq(10 -> "Silva, J", 10 -> "São, M")
    val records = Seq(
      record(1, 0, Seq(2 -> "1", 4 -> "MEDLINE", 12 -> "Preprint", 30 -> "medRxiv") ++ authors: _*),
      record(2, 0, Seq(2 -> "2", 12 -> "Published", 30 -> "The Lancet", 83 -> "Abs|tract") ++ authors: _*),
      record(3, 0, Seq(2 -> "3", 4 -> "MEDLINE", 30 -> "medRxiv") ++ authors: _*),
      record(5, 1, Seq(2 -> "5", 4 -> "MEDLINE", 12 -> "Deleted", 30 -> "bioRxiv") ++ authors: _*))
    // The control record takes the first 64 bytes; the records follow one after the other.
    val offsets = records.scanLeft(64)(_ + _.length)
    // pointer = XRFMFB * 2048 + XRFMFP, blocks of 512 bytes counted from 1; a negative XRFMFB deletes.
    def pointer(mfn: Int, sign: Int = 1): Int = sign * (offsets(mfn) / 512 + 1) * 2048 + offsets(mfn) % 512
    // The buffer is sized to the end of the last record. Record 1 starts at offset 64, so its
    // pointer is (64/512+1)*2048+64 = 2112.
    val mst = ByteBuffer.allocate(offsets.last).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(6)
    mst.position(64)
    records.foreach(mst.put)
    // The base name covid lets the reader find covid.xrf beside covid.mst.
    Files.write(new File(dir, "covid.mst").toPath, mst.array)
    // MFN 1 waits for inversion (1024), 4 is physically deleted and 5 logically deleted.
    val xrf = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN).putInt(-1)
      .putInt(pointer(0) + 1024).putInt(pointer(1)).putInt(pointer(2)).putInt(-2048).putInt(pointer(3, -1))
    // The xrf is one 512-byte block: its block number, then the pointers of MFNs 1 to 5. The
    // remaining zero entries are skipped as nonexistent.
    Files.write(new File(dir, "covid.xrf").toPath, xrf.array)

    SplitPrePrint.main(Array(s"-inMst=$dir/covid.mst", s"-outDir=$dir"))
    // Record 1 is still read despite its 1024 flag. Record 3 lacks field 12 and appears in neither
    // file, and the logically deleted MFN 5 is left out. Authors are joined with //@//.
    assertEquals("MEDLINE|1|Preprint||Silva, J//@//São, M\n", Files.readString(new File(dir, "preprints.txt").toPath))
    // Record 2 has no field 4, so its db is written as ?, and the | in its abstract becomes :.
    assertEquals("?|2|Published|Abs:tract|Silva, J//@//São, M\n", Files.readString(new File(dir, "published.txt").toPath))
  }
}
