/*
 * Runs in one of two build modes chosen by main: one writes an aapt public.xml from R.java with
 * type-1 ids moved to type 2, and the other patches resources.arsc inside a built apk. The apk is
 * copied entry by entry into a sibling .tmp file, and resources.arsc is rewritten in the copied
 * bytes. The original is replaced only after every entry has been written.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build helper: keeps the packaged resources under the ids that R.java holds.
 * <p>
 * {@code public R.java public.xml} writes an aapt public.xml from R.java, arrays on type 0x02
 * (aapt wants attr first); {@code swap module.apk} then swaps types 1 and 2 in the apk's resources.arsc.
 */
public final class ResourceIds {

    private static final Pattern TYPE = Pattern.compile("class (\\w+) \\{");
    private static final Pattern FIELD = Pattern.compile("public static int (\\w+) = 0x(\\p{XDigit}{8});");

    public static void main(String[] args) throws IOException {
        if (args.length == 3 && args[0].equals("public")) {
            writePublicXml(Path.of(args[1]), Path.of(args[2]));
        } else if (args.length == 2 && args[0].equals("swap")) {
            swapFirstTypes(Path.of(args[1]));
        } else {
            throw new IllegalArgumentException("usage: public R.java public.xml | swap module.apk");
        }
    }

    private static void writePublicXml(Path rJava, Path publicXml) throws IOException {
        Files.createDirectories(publicXml.getParent());
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(publicXml))) {
            out.println("<resources>");
            String type = null;
            for (String line : Files.readAllLines(rJava)) {
                Matcher t = TYPE.matcher(line);
                Matcher f = FIELD.matcher(line);
                // The current type comes from the last class line seen, so each field is written
                // under the nested R class that encloses it.
                if (t.find()) {
                    type = t.group(1);
                } else if (f.find()) {
                    int id = Integer.parseUnsignedInt(f.group(2), 16);
                    // Bits 16-23 hold the type byte, and adding 0x10000 moves type 1 to type 2:
                    // 0x7f010003 becomes 0x7f020003, while ids of other types pass through
                    // unchanged.
                    if ((id >> 16 & 0xFF) == 1) {
                        id += 0x10000;
                    }
                    out.printf("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, f.group(1), id);
                }
            }
            out.println("</resources>");
        }
    }

    private static void swapFirstTypes(Path apk) throws IOException {
        Path patched = apk.resolveSibling(apk.getFileName() + ".tmp");
        try (ZipFile in = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(patched.toFile()))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                byte[] data = in.getInputStream(entry).readAllBytes();
                ZipEntry copy = new ZipEntry(entry.getName());
                if (entry.getName().equals("resources.arsc")) {
                    swapFirstTypes(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    // STORED entries need their size and CRC set before putNextEntry. The CRC is
                    // taken after the patch because wrap shares the data array, so the patched
                    // bytes are the ones written.
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(patched, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Swaps the names of types 1 and 2 and the id of each of their typeSpec and type chunks. */
    private static void swapFirstTypes(ByteBuffer arsc) {
        int pkg = arsc.getShort(2);
        // Starting after the table header, whose size is the short at offset 2, top-level chunks
        // are skipped by the size at offset 4 until one of type 0x0200 is found.
        while (arsc.getShort(pkg) != 0x0200) {
            pkg += arsc.getInt(pkg + 4);
        }
        // The int at package offset 268 locates the type-name string pool, and its header size at
        // +2 leads to the string-offset array. The first two offsets in that array are exchanged,
        // so types 1 and 2 trade names.
        int typeStrings = pkg + arsc.getInt(pkg + 268);
        int offsets = typeStrings + arsc.getShort(typeStrings + 2);
        int first = arsc.getInt(offsets);
        arsc.putInt(offsets, arsc.getInt(offsets + 4));
        arsc.putInt(offsets + 4, first);
        int end = pkg + arsc.getInt(pkg + 4);
        // Child chunks start after the package header and advance by their own size. For chunk
        // types 0x0201 and 0x0202, the id byte at +8 becomes 3 - id, so 1 becomes 2, 2 becomes 1,
        // and other ids stay as they are.
        for (int chunk = pkg + arsc.getShort(pkg + 2); chunk < end; chunk += arsc.getInt(chunk + 4)) {
            int type = arsc.getShort(chunk);
            int id = arsc.get(chunk + 8);
            if ((type == 0x0201 || type == 0x0202) && (id == 1 || id == 2)) {
                arsc.put(chunk + 8, (byte) (3 - id));
            }
        }
    }
}
