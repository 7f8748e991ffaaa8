/*
 * Encodes an Asn1Object tree as DER bytes. write emits the identifier octet, the length and then
 * the content bytes. content picks an encoding by tag, and for constructed objects concatenates
 * each child's bytes from Asn1Encoder.encode. oid packs a dotted identifier into base-128 arcs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes ASN.1 objects in DER: tag, length, then the content encoded by its type.
 */
public final class Asn1Writer {

    public byte[] write(Asn1Object obj) throws PasswordChangeException {
        Asn1Tag type = obj.getType();
        if (type == null) {
            throw new PasswordChangeException("Object not initialised, does not have a type");
        }
        byte[] body = content(obj, type);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (type == Asn1Tag.ContextSpecific) {
            // 0xA0 is the context class (0x80) plus the constructed bit (0x20), and the tag number
            // is taken from the content, so content 3 gives 0xA3.
            out.write(0xA0 | ((Number) obj.getContent()).intValue());
        } else {
            // Example: a constructed SEQUENCE gives 0x10 | 0x20 = 0x30.
            out.write(type.tagValue | (obj.isConstructed() ? 0x20 : 0));
        }
        if (body.length < 0x80) {
            out.write(body.length);
        } else {
            // Long form: 300 gives {0x01, 0x2C} and is written as 0x82 0x01 0x2C. 200 gives {0x00,
            // 0xC8}; the sign byte is skipped, giving 0x81 0xC8.
            byte[] len = BigInteger.valueOf(body.length).toByteArray();
            int skip = len[0] == 0 ? 1 : 0;
            out.write(0x80 | (len.length - skip));
            out.write(len, skip, len.length - skip);
        }
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private byte[] content(Asn1Object obj, Asn1Tag type) throws PasswordChangeException {
        Object value = obj.getContent();
        if (obj.isConstructed()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < obj.getChildCount(); i++) {
                byte[] child = Asn1Encoder.encode(obj.getChild(i));
                out.write(child, 0, child.length);
            }
            return out.toByteArray();
        }
        if (type == Asn1Tag.NULL) {
            return new byte[0];
        }
        if (type == Asn1Tag.BOOLEAN) {
            // DER writes TRUE as 0xFF and anything else as 0x00.
            return new byte[] { (byte) (Boolean.TRUE.equals(value) ? 0xFF : 0) };
        }
        if (type == Asn1Tag.INTEGER || type == Asn1Tag.ENUMERATED) {
            // toByteArray gives minimal two's complement, so 128 becomes 0x00 0x80.
            return (value instanceof BigInteger ? (BigInteger) value : BigInteger.valueOf(((Number) value).longValue())).toByteArray();
        }
        if (type == Asn1Tag.OCTET_STRING) {
            return (byte[]) value;
        }
        if (type == Asn1Tag.BIT_STRING) {
            byte[] bits = (byte[]) value;
            byte[] body = new byte[bits.length + 1];
            // Byte 0 stays 0, the count of unused bits, so the bits always fill whole bytes.
            System.arraycopy(bits, 0, body, 1, bits.length);
            return body;
        }
        if (type == Asn1Tag.OBJECT_ID) {
            return oid((String) value);
        }
        if (value instanceof Date) {
            // Dates are written in UTC: a two-digit year for UTCTime and a four-digit year
            // otherwise.
            SimpleDateFormat format = new SimpleDateFormat(type == Asn1Tag.UTCTime ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            value = format.format((Date) value);
        }
        // BMPString uses UTF-16BE and UniversalString UTF-32BE; every other string type uses
        // ISO-8859-1.
        Charset charset = type == Asn1Tag.BMPString ? StandardCharsets.UTF_16BE
                : type == Asn1Tag.UniversalString ? Charset.forName("UTF-32BE") : StandardCharsets.ISO_8859_1;
        return String.valueOf(value).getBytes(charset);
    }

    /** An object identifier such as "1.2.840.113549": the first two arcs in one, then base 128. */
    private static byte[] oid(String dotted) {
        String[] arcs = dotted.split("\\.");
        // The first two arcs share one value, so at least two arcs are needed.
        long[] values = new long[arcs.length - 1];
        values[0] = Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]);
        for (int i = 2; i < arcs.length; i++) {
            values[i - 1] = Long.parseLong(arcs[i]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long arc : values) {
            // s starts at the highest multiple of 7 within the value's bits, and arc | 1 lets a
            // zero arc still give one byte. Example: 840 writes 0x86 then 0x48, and "1.2" first
            // becomes 42 (0x2A).
            for (int s = (63 - Long.numberOfLeadingZeros(arc | 1)) / 7 * 7; s > 0; s -= 7) {
                out.write((int) ((arc >> s) & 0x7F) | 0x80);
            }
            out.write((int) (arc & 0x7F));
        }
        return out.toByteArray();
    }
}
