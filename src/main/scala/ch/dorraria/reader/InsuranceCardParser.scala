/*
 * Turns raw card bytes into AdministrationData and IdentificationData. Each reader hex-encodes the
 * bytes, finds a tag such as 9205 or 8208 with indexOf, halves that hex index to get a byte
 * offset, then skips two bytes to reach the value, which is decoded as UTF-8. Date text in
 * yyyyMMdd form becomes a midnight DateTime.
 */
package ch.dorraria.reader

import org.joda.time.DateTime

object InsuranceCardParser {
  def readAdministrationData(data: Array[Byte]): AdministrationData = {
    val readData = readCommonAdministrationData(data)
    AdministrationData(new Insurance(readData._1, readData._2), readData._3,
      new DateTime(readData._4.take(4).toInt, readData._4.substring(4, 6).toInt, readData._4.takeRight(2).toInt, 0, 0, 0))
  }

  // Fields are located by searching their tag bytes in the hex representation; a hex index / 2 is the byte offset.
  private [reader] def readCommonAdministrationData(data: Array[Byte]) = {
    val hexString: String = data.map("%02X".format(_)).mkString
    val cardNumber: String = new String(data, hexString.indexOf("9314") / 2 + 2, 20, "UTF-8")
    // The insurer name runs from byte 8 up to the 9205 tag. With the tag at hex index 40, the name
    // spans bytes 8 to 19 and the 5-byte number starts at byte 22.
    val insuranceName: String = new String(data, 8, hexString.indexOf("9205") / 2 - 8, "UTF-8")
    val insuranceNumber: String = new String(data, hexString.indexOf("9205") / 2 + 2, 5, "UTF-8")

    val expiryIndex = hexString.indexOf("9408") / 2 + 2
    // A truncated expiry date is padded with a trailing "0"
    val expiryDate: String =
      // With 7 bytes left, the result is those 7 characters plus "0", which keeps eight characters
      // for the date split.
      if(expiryIndex + 8 > data.length) {
        new String(data, expiryIndex, data.length - expiryIndex, "UTF-8") + "0"
      } else {
        new String(data, expiryIndex, 8, "UTF-8")
      }

      (insuranceNumber, insuranceName, cardNumber,  expiryDate)
  }

  /**
   * The flag comes in its own parameter list so callers can fix it first. False selects the
   * comma-separated name layout.
   */
  def readIdentificationData(isHelsana: Boolean = false)(data: Array[Byte]): IdentificationData = {
      val readData = if (isHelsana) readHelsanaIdentificationData(data) else readCommonIdentificationData(data)
      IdentificationData(readData._1, readData._2,
        new DateTime(readData._3.take(4).toInt, readData._3.substring(4, 6).toInt, readData._3.takeRight(2).toInt,
          0, 0, 0),
        readData._4, readData._5)
  }

  private def readCommonIdentificationData(data: Array[Byte]) = {
    val hexString: String = data.map("%02X".format(_)).mkString

    val indexBirthDate = hexString.indexOf("8208") / 2
    // Names fill the bytes from 4 up to the birth-date tag. The first comma-separated part becomes
    // the last name and the final part the first name.
    val names = new String(data, 4, indexBirthDate - 4, "UTF-8").split(",")

    val birthDate = new String(data, indexBirthDate + 2, 8, "UTF-8")
    val ssn = new String(data, hexString.indexOf("830D") / 2 + 2, 13, "UTF-8")
    // Sex is the value byte after 8401 read as a number, not as text.
    val sex = Integer.parseInt(hexString.substring(hexString.indexOf("8401") + 4, hexString.indexOf("8401") + 6), 16)
    (names.last.trim, names.head.trim, birthDate, sex, ssn)
  }

  private def readHelsanaIdentificationData(data: Array[Byte]) = {
    val hexString: String = data.map("%02X".format(_)).mkString

    val indexBirthDate = hexString.indexOf("8208") / 2
    // Hex characters 18 and 19 are byte 9, which holds the last name's length; the name itself
    // starts at byte 10.
    val lengthName = Integer.parseInt(hexString.substring(18, 20), 16)
    val lastName = new String(data, 10, lengthName, "UTF-8")
    // The first name starts six bytes after the last name and ends just before the birth-date tag.
    val firstName = new String(data, 10 + lengthName + 6, indexBirthDate - lengthName - 16, "UTF-8")

    val birthDate = new String(data, indexBirthDate + 2, 8, "UTF-8")
    val ssn = new String(data, hexString.indexOf("830D") / 2 + 2, 13, "UTF-8")
    val sex = Integer.parseInt(hexString.substring(hexString.indexOf("8401") + 4, hexString.indexOf("8401") + 6), 16)
    (firstName.trim, lastName.trim, birthDate, sex, ssn)
  }
}
