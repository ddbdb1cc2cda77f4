/*
 * Reads R.txt line by line and fills in ids that are zero. It groups the declarations by resource
 * type in first-seen order, then emits one nested class per type into a single R.java under the
 * package's directory path.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a library's R class from the R.txt of its AAR, as an Android build does: each resource
 * left at 0x0 gets a distinct non-zero application id, styleable indices and arrays stay as given.
 * Usage: java RTxt.java PACKAGE R.txt OUTPUT_DIR
 */
public class RTxt
{
    public static void main(String[] args) throws Exception
    {
        String pkg = args[0];
        List<String> lines = Files.readAllLines(Path.of(args[1]));
        Map<String, StringBuilder> types = new LinkedHashMap<>();
        Map<String, Integer> typeIds = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();

        for (String line : lines)
        {
            // A limit of 4 keeps an array value with spaces whole: "int[] styleable Foo { 0x1, 0x2
            // }" gives parts[3] = "{ 0x1, 0x2 }". Blank or short lines are skipped.
            String[] parts = line.trim().split(" ", 4);
            if (parts.length < 4)
                continue;
            String type = parts[1];
            String value = parts[3];
            if (parts[0].equals("int[]"))
                value = value.replace('{', ' ').replace('}', ' ').trim();
            else if (!type.equals("styleable") && Integer.decode(value) == 0)
            {
                // types keep the order of R.txt, above the app's own type ids
                int typeId = typeIds.computeIfAbsent(type, t -> 0x20 + typeIds.size());
                int entry = counts.merge(type, 1, Integer::sum) - 1;
                // Entries count from 0 within each type. If attr is the first type with a zero id,
                // its third such entry becomes 0x7f200002. A non-numeric value makes
                // Integer.decode throw.
                value = String.format("0x7f%02x%04x", typeId, entry);
            }
            String decl = parts[0].equals("int[]")
                    ? "        public static int[] " + parts[2] + " = { " + value + " };\n"
                    : "        public static int " + parts[2] + " = " + value + ";\n";
            types.computeIfAbsent(type, t -> new StringBuilder()).append(decl);
        }

        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> type : types.entrySet())
            out.append("    public static final class ").append(type.getKey()).append(" {\n")
                    .append(type.getValue()).append("    }\n");
        out.append("}\n");

        // Package com.example.lib gives OUTPUT_DIR/com/example/lib/R.java.
        Path dir = Path.of(args[2], pkg.split("\\."));
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("R.java"), out.toString());
    }
}
