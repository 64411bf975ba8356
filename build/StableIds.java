import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Bridges a committed, hand-kept R.java and aapt2.
 *
 * <pre>
 *   java StableIds.java gen    R.java res/ package stable-ids.txt   (R.java ids -> aapt2 --stable-ids file)
 *   java StableIds.java verify R.java R.txt                         (fails if the linked table disagrees)
 *
 * Resources are added as the code that uses them comes into the build: a field of R.java whose resource is not
 * there yet is only counted, unless another resource holds its id.
 * </pre>
 *
 * Run as a single-file source program (JEP 330), so the build needs no extra plugin.
 */
public class StableIds {
  private static final Pattern CLASS = Pattern.compile("\\bclass\\s+(\\w+)\\s*\\{");
  private static final Pattern FIELD =
      Pattern.compile("\\bstatic\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0[xX][0-9a-fA-F]+|\\d+)\\s*;");
  private static final Pattern VALUE_NAME = Pattern.compile("<[\\w-]+\\s[^>]*?\\bname=\"([^\"]+)\"");

  public static void main(String[] args) throws IOException {
    switch (args.length > 0 ? args[0] : "") {
      case "gen" -> gen(Path.of(args[1]), Path.of(args[2]), args[3], Path.of(args[4]));
      case "verify" -> verify(Path.of(args[1]), Path.of(args[2]));
      default -> {
        System.err.println("usage: gen R.java resDir package out | verify R.java R.txt");
        System.exit(2);
      }
    }
  }

  /** type/field -> id, in file order; styleable (index constants and arrays) is skipped. */
  static Map<String, Integer> readR(Path rJava) throws IOException {
    Map<String, Integer> out = new LinkedHashMap<>();
    String type = null;
    for (String line : Files.readAllLines(rJava, StandardCharsets.UTF_8)) {
      Matcher c = CLASS.matcher(line);
      if (c.find()) {
        type = c.group(1);
        continue;
      }
      Matcher f = FIELD.matcher(line);
      if (f.find() && type != null && !type.equals("R") && !type.equals("styleable")) {
        out.put(type + "/" + f.group(1), Integer.decode(f.group(2)));
      }
    }
    return out;
  }

  static String javaName(String resName) {
    return resName.replace('.', '_').replace('-', '_').replace(':', '_');
  }

  static void gen(Path rJava, Path resDir, String pkg, Path out) throws IOException {
    // R.java turns "Theme.Sample" into Theme_Sample: recover the real names from res/values*.
    Map<String, String> realNames = new HashMap<>();
    try (Stream<Path> files = Files.walk(resDir)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        if (!p.toString().endsWith(".xml") || !p.getParent().getFileName().toString().startsWith("values")) {
          continue;
        }
        Matcher m = VALUE_NAME.matcher(Files.readString(p, StandardCharsets.UTF_8));
        while (m.find()) {
          String n = m.group(1);
          if (!n.equals(javaName(n))) {
            realNames.put(javaName(n), n);
          }
        }
      }
    }
    List<String> lines = new ArrayList<>();
    for (Map.Entry<String, Integer> e : readR(rJava).entrySet()) {
      String[] tn = e.getKey().split("/", 2);
      String name = realNames.getOrDefault(tn[1], tn[1]);
      lines.add(String.format("%s:%s/%s = 0x%08x", pkg, tn[0], name, e.getValue()));
    }
    Files.createDirectories(out.toAbsolutePath().getParent());
    Files.write(out, lines, StandardCharsets.UTF_8);
    System.out.println("[stable-ids] " + lines.size() + " ids from " + rJava + " -> " + out);
  }

  static void verify(Path rJava, Path rTxt) throws IOException {
    // aapt2 --output-text-symbols lists the resources that exist ("int color black 0x7f050021"), names already
    // in R.java form. (--emit-ids is no use here: it echoes every --stable-ids entry, even for missing resources.)
    Map<String, Integer> table = new HashMap<>();
    Map<Integer, String> byId = new HashMap<>();
    for (String line : Files.readAllLines(rTxt, StandardCharsets.UTF_8)) {
      String[] f = line.trim().split("\\s+");
      if (f.length == 4 && f[0].equals("int") && !f[1].equals("styleable")) {
        table.put(f[1] + "/" + f[2], Integer.decode(f[3]));
        byId.put(Integer.decode(f[3]), f[1] + "/" + f[2]);
      }
    }
    List<String> errors = new ArrayList<>();
    Map<String, Integer> r = readR(rJava);
    int absent = 0;
    for (Map.Entry<String, Integer> e : r.entrySet()) {
      Integer actual = table.get(e.getKey());
      if (actual == null) {
        absent++;
        String holder = byId.get(e.getValue());
        if (holder != null) {
          errors.add(String.format("R.%s = 0x%08x has no resource, and %s holds that id",
              e.getKey().replace('/', '.'), e.getValue(), holder));
        }
      } else if (!actual.equals(e.getValue())) {
        errors.add(String.format("R.%s = 0x%08x but the table gives 0x%08x",
            e.getKey().replace('/', '.'), e.getValue(), actual));
      }
    }
    if (!errors.isEmpty()) {
      errors.forEach(s -> System.err.println("[stable-ids] ERROR " + s));
      System.exit(1);
    }
    System.out.println("[stable-ids] " + (r.size() - absent) + " ids of " + rJava.getFileName()
        + " match the resource table; " + absent + " have no resource yet");
  }
}
