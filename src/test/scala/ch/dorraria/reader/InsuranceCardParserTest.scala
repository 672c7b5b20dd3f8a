/*
 * Builds card data by hand as tag-length-value bytes and checks what InsuranceCardParser reads
 * from it: identification data in two name layouts, and administration data, including an expiry
 * date that is cut short.
 */
package ch.dorraria.reader

import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

class InsuranceCardParserTest {
  /**
   * Tag and length take one byte each; every value used here is short enough for that.
   */
  private def tlv(tag: Int, value: Array[Byte]) = Array(tag.toByte, value.length.toByte) ++ value
  private def tlv(tag: Int, value: String): Array[Byte] = tlv(tag, value.getBytes("UTF-8"))

  private val identification = tlv(0x82, "19800131") ++ tlv(0x83, "7561234567897") ++ tlv(0x84, Array[Byte](2))
  private val expected = IdentificationData("Anna", "Muster", new DateTime(1980, 1, 31, 0, 0), 2, "7561234567897")

  @Test def theCommonLayoutHoldsLastCommaFirst(): Unit = {
    assertEquals(expected, InsuranceCardParser.readIdentificationData()(tlv(0x65, tlv(0x80, "Muster, Anna") ++ identification)))
  }

  @Test def the6F00LayoutHoldsTheNamesApart(): Unit = {
    // In this layout the last and first names sit in separate entries, each behind header bytes
    // with zero length, and the parser is called with isHelsana = true.
    val data = tlv(0x65, Array[Byte](0x30, 0, 0x31, 0, 0xA0.toByte, 0) ++ tlv(0x80, "Muster") ++
      Array[Byte](0x31, 0, 0xA1.toByte, 0) ++ tlv(0x81, "Anna") ++ identification)
    assertEquals(expected, InsuranceCardParser.readIdentificationData(isHelsana = true)(data))
  }

  @Test def aTruncatedExpiryIsPaddedWithZero(): Unit = {
    val data = tlv(0x65, tlv(0x90, "CH") ++ tlv(0x91, "Sanitas") ++ tlv(0x92, "01509") ++
      tlv(0x93, "80756015090000123456") ++ tlv(0x94, "20301231"))
    assertEquals(AdministrationData(Insurance("01509", "Sanitas"), "80756015090000123456", new DateTime(2030, 12, 31, 0, 0)),
      InsuranceCardParser.readAdministrationData(data))
    // Dropping the last byte leaves "2030123" as the expiry. The expected date shows that the
    // missing digit is read as 0, which gives 20301230, 30 December 2030.
    assertEquals(new DateTime(2030, 12, 30, 0, 0), InsuranceCardParser.readAdministrationData(data.take(data.length - 1)).expiryDate)
  }
}
