// Maven-only Android resource step (run with the JDK source launcher: `java tools/AndroidRes.java ...`).
//
//  1. explodes every AAR that maven-dependency-plugin copied (main + test), puts each AAR's
//     classes.jar (and libs/*.jar) content into target/classes resp. target/test-classes;
//  2. makes the AAR res/ dirs digestible for Debian's aapt (v1, API 29 era):
//       - expands aapt2 <macro> resources (@macro/x -> its value) and drops the <macro> elements,
//       - extracts aapt2 inline resources (<aapt:attr name="android:foo"><child/></aapt:attr>) into
//         their own files and references them from the parent (what aapt2 does itself);
//  3. builds a tiny "framework extension" package (package id 0x01, built with `aapt -x`) declaring
//     every public android resource that exists in the android-all jar (API 35) but not in Debian's
//     framework-res.apk (API 29) - with the real ids - so attrs like android:lStar link with
//     their real id and the generated R.styleable fields (e.g. ColorStateListItem_android_lStar) exist;
//  4. runs `aapt package` -> resources.ap_ (compiled manifest + resources.arsc + res/) and R.txt,
//     then writes the R classes like AGP does (app package: every symbol; each library package: the
//     symbols of that AAR's R.txt, with the app's final ids) and compiles them into target/classes;
//  5. writes com/android/tools/test_config.properties for Robolectric (binary resources mode).
//
// No third-party code, no network; needs only the JDK and /usr/bin/aapt (Debian package `aapt`).

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

public class AndroidRes {
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String AAPT_NS = "http://schemas.android.com/aapt";

  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(?:/>|>\\s*</id>)");
  static final Pattern FRACTION_DIMEN =
      Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>");
  static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr\\b[^>]*\\bname=\"android:[^\"]+\"[^>]*>");

  static Map<String, String> opts = new LinkedHashMap<>();

  static String opt(String k) {
    String v = opts.get(k);
    if (v == null) throw new IllegalArgumentException("missing --" + k);
    return v;
  }

  public static void main(String[] args) throws Exception {
    for (int i = 0; i < args.length; i += 2) opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
    long t0 = System.currentTimeMillis();
    for (String tool : List.of("aapt", "framework"))
      if (!Files.isRegularFile(Paths.get(opt(tool))))
        throw new IllegalStateException(opt(tool) + " not found: apt-get install aapt android-framework-res");
    Path work = Paths.get(opt("work"));
    deleteTree(work);
    Files.createDirectories(work);

    // 1. explode AARs ------------------------------------------------------------------------
    List<Path> libDirs = new ArrayList<>(); // main AARs: classes, res and R classes
    for (String[] set : new String[][] {{"aars", "classes"}, {"test-aars", "test-classes"}}) {
      boolean main = set[0].equals("aars");
      Path aarDir = Paths.get(opt(set[0]));
      Path classesOut = Paths.get(opt(set[1]));
      Files.createDirectories(classesOut);
      if (!Files.isDirectory(aarDir)) continue;
      List<Path> aars;
      try (Stream<Path> s = Files.list(aarDir)) {
        aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
      }
      for (Path aar : aars) {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = work.resolve("aar").resolve(name);
        if (Files.exists(dir)) continue; // test scope also lists the main AARs: keep them in main
        unzip(aar, dir, null);
        Path classesJar = dir.resolve("classes.jar");
        if (Files.exists(classesJar)) unzip(classesJar, classesOut, AndroidRes::wantClassEntry);
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
          try (Stream<Path> s = Files.list(libs)) {
            for (Path j : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".jar"))::iterator)
              unzip(j, classesOut, AndroidRes::wantClassEntry);
          }
        }
        if (main) libDirs.add(dir); // test-only AARs (androidx.test:*) contribute classes only
      }
    }

    // manifest: AGP 7.3+ projects may have no package= (it's `namespace` in Gradle) and may use
    // ${applicationId} placeholders; aapt v1 needs the former and knows nothing of the latter.
    String srcManifest = Files.readString(Paths.get(opt("manifest")));
    String appPackage = opts.getOrDefault("package", "");
    if (appPackage.isEmpty()) appPackage = manifestPackage(Paths.get(opt("manifest")));
    if (appPackage.isEmpty()) throw new IllegalArgumentException("no package= in manifest and no --package");
    String manifestText = srcManifest.replace("${applicationId}", appPackage);
    if (manifestPackage(Paths.get(opt("manifest"))).isEmpty())
      manifestText = manifestText.replaceFirst("<manifest\\b", "<manifest package=\"" + appPackage + "\"");
    Path manifest = work.resolve("AndroidManifest.xml");
    Files.writeString(manifest, manifestText);

    // 2. preprocess resources ----------------------------------------------------------------
    Map<String, String> macros = new HashMap<>();
    Pattern macroDef = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    List<Path> resDirs = new ArrayList<>();
    resDirs.add(Paths.get(opt("res")));
    for (Path lib : libDirs) if (Files.isDirectory(lib.resolve("res"))) resDirs.add(lib.resolve("res"));
    for (Path res : resDirs) {
      for (Path f : xmlFiles(res)) {
        if (!f.getParent().getFileName().toString().startsWith("values")) continue;
        Matcher m = macroDef.matcher(Files.readString(f));
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    }
    Pattern macroRef = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    int extracted = 0;
    List<String> sArgs = new ArrayList<>(); // -S order = priority: app first (aapt: first match wins)
    for (int i = 0; i < resDirs.size(); i++) {
      Path res = resDirs.get(i);
      Path out = work.resolve("res").resolve(i == 0 ? "_app" : res.getParent().getFileName().toString());
      copyTree(res, out);
      for (Path f : xmlFiles(out)) {
        String text = Files.readString(f);
        String orig = text;
        if (text.contains("<macro")) text = macroDef.matcher(text).replaceAll("");
        // aapt2-only shorthand <id name="x"/> -> <item type="id" name="x"/>
        text = ID_TAG.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
        // aapt2 accepts a fraction inside <dimen>; aapt v1 wants an explicit format
        text = FRACTION_DIMEN.matcher(text).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        // aapt2 ignores a format= on a framework attr re-declared in a styleable; aapt v1 rejects it
        text = ANDROID_ATTR_FORMAT.matcher(text).replaceAll(mr -> Matcher.quoteReplacement(
            mr.group().replaceFirst("\\s+format=\"[^\"]*\"", "")));
        if (text.contains("@macro/")) text = expandMacros(text, macros, macroRef);
        // aapt2 collects all ids first; aapt v1 needs forward id references written as @+id/
        if (!f.getParent().getFileName().toString().startsWith("values"))
          text = text.replace("\"@id/", "\"@+id/");
        if (!text.equals(orig)) Files.writeString(f, text);
        if (text.contains(AAPT_NS)) extracted += extractInline(f);
      }
      sArgs.add(out.toString());
    }

    // 3. framework extension package ---------------------------------------------------------
    Path ext = buildFrameworkExt(work.resolve("framework-ext"));

    // 4. aapt package -> resources.ap_ + R.txt; then R classes ----------------------------------
    Path apk = Paths.get(opt("apk"));
    Files.createDirectories(apk.getParent());
    Path symbols = work.resolve("symbols");
    Files.createDirectories(symbols);
    List<String> cmd = new ArrayList<>(List.of(opt("aapt"), "package", "-f", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", opt("framework"), "-I", ext.toString(),
        "-J", symbols.toString(), "--output-text-symbols", symbols.toString(), "-F", apk.toString()));
    if (opts.containsKey("assets") && Files.isDirectory(Paths.get(opts.get("assets")))) {
      cmd.add("-A");
      cmd.add(opts.get("assets"));
    }
    for (String s : sArgs) {
      cmd.add("-S");
      cmd.add(s);
    }
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    run(cmd, work.resolve("aapt.log"));

    // R classes like AGP makes them: the app's R has every symbol; each library's R has the symbols
    // of its own R.txt, with the app's (final) values. Compiled here so kotlinc/javac only see .class.
    Map<String, String[]> appSymbols = readSymbols(symbols.resolve("R.txt"));
    Map<String, Map<String, String[]>> rClasses = new TreeMap<>();
    rClasses.put(appPackage, appSymbols);
    // packages whose code reads the app's R under another name (older classes): the whole table
    for (String extra : opts.getOrDefault("extra-packages", "").split(","))
      if (!extra.isBlank()) rClasses.put(extra.trim(), appSymbols);
    int missing = 0;
    for (Path lib : libDirs) {
      Path rtxt = lib.resolve("R.txt"), mf = lib.resolve("AndroidManifest.xml");
      if (!Files.exists(rtxt) || !Files.exists(mf) || Files.size(rtxt) == 0) continue;
      Map<String, String[]> libSyms = rClasses.computeIfAbsent(manifestPackage(mf), k -> new TreeMap<>());
      for (Map.Entry<String, String[]> e : readSymbols(rtxt).entrySet()) {
        String[] v = appSymbols.get(e.getKey());
        if (v == null) {
          missing++; // stale symbol of an older dependency version: AGP drops these too
          continue;
        }
        libSyms.put(e.getKey(), v);
      }
    }
    Path gen = Paths.get(opt("gen"));
    deleteTree(gen);
    List<Path> rSources = new ArrayList<>();
    for (Map.Entry<String, Map<String, String[]>> e : rClasses.entrySet())
      rSources.add(writeRJava(gen, e.getKey(), e.getValue()));
    javac(rSources, Paths.get(opt("classes")));

    // 5. Robolectric wiring ------------------------------------------------------------------
    Path props = Paths.get(opt("test-classes")).resolve("com/android/tools/test_config.properties");
    Files.createDirectories(props.getParent());
    Properties p = new Properties();
    p.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
    p.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
    p.setProperty("android_custom_package", appPackage);
    try (Writer w = Files.newBufferedWriter(props)) {
      p.store(w, "generated by tools/AndroidRes.java");
    }
    System.out.printf("[AndroidRes] %d AARs, %d macros, %d inline resources extracted, %d R classes"
            + " (%d stale library symbols dropped), %d ms%n",
        libDirs.size(), macros.size(), extracted, rClasses.size(), missing, System.currentTimeMillis() - t0);
  }

  static boolean wantClassEntry(String name) {
    return !name.equals("META-INF/MANIFEST.MF") && !name.endsWith("module-info.class")
        && !name.startsWith("META-INF/versions/");
  }

  static String expandMacros(String text, Map<String, String> macros, Pattern ref) {
    for (int depth = 0; depth < 10 && text.contains("@macro/"); depth++) {
      Matcher m = ref.matcher(text);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        String v = macros.get(m.group(1));
        if (v == null) throw new IllegalStateException("undefined macro " + m.group());
        m.appendReplacement(sb, Matcher.quoteReplacement(v));
      }
      m.appendTail(sb);
      text = sb.toString();
    }
    return text;
  }

  // aapt2 "inline XML": <aapt:attr name="android:drawable"><vector .../></aapt:attr>
  static int extractInline(Path file) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document doc = f.newDocumentBuilder().parse(file.toFile());
    String dirName = file.getParent().getFileName().toString();
    String type = dirName.split("-")[0];
    String base = file.getFileName().toString().replaceFirst("\\.xml$", "");
    int[] counter = {0};
    int n = extractInline(doc, doc.getDocumentElement(), file.getParent(), type, base, counter);
    if (n > 0) writeXml(doc, file);
    return n;
  }

  static int extractInline(Document doc, Element el, Path dir, String type, String base, int[] counter)
      throws Exception {
    int n = 0;
    for (Node c = el.getFirstChild(); c != null; ) {
      Node next = c.getNextSibling();
      if (c instanceof Element) {
        Element ce = (Element) c;
        if (AAPT_NS.equals(ce.getNamespaceURI()) && "attr".equals(ce.getLocalName())) {
          String attrName = ce.getAttribute("name");
          Element child = null;
          for (Node k = ce.getFirstChild(); k != null; k = k.getNextSibling())
            if (k instanceof Element) child = (Element) k;
          if (child == null) throw new IllegalStateException("empty aapt:attr in " + dir + "/" + base);
          String newName = base + "__" + (counter[0]++);
          Document nd = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
          Element root = (Element) nd.importNode(child, true);
          nd.appendChild(root);
          // carry the namespace declarations of the original root element
          NamedNodeMap rootAttrs = doc.getDocumentElement().getAttributes();
          for (int i = 0; i < rootAttrs.getLength(); i++) {
            Attr a = (Attr) rootAttrs.item(i);
            if (a.getName().startsWith("xmlns") && !root.hasAttribute(a.getName()))
              root.setAttributeNS("http://www.w3.org/2000/xmlns/", a.getName(), a.getValue());
          }
          n += extractInline(nd, root, dir, type, newName, new int[] {0});
          writeXml(nd, dir.resolve(newName + ".xml"));
          String prefix = attrName.contains(":") ? attrName.substring(0, attrName.indexOf(':')) : null;
          String ns = prefix == null ? null : ce.lookupNamespaceURI(prefix);
          el.setAttributeNS(ns, attrName, "@" + type + "/" + newName);
          el.removeChild(ce);
          n++;
        } else {
          n += extractInline(doc, ce, dir, type, base, counter);
        }
      }
      c = next;
    }
    return n;
  }

  static void writeXml(Document doc, Path out) throws Exception {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    try (OutputStream os = Files.newOutputStream(out)) {
      t.transform(new DOMSource(doc), new StreamResult(os));
    }
  }

  // Public framework resources that android-all (API 35) has and Debian's framework-res (API 29)
  // lacks, declared with their real ids in an `aapt -x` package that is passed as a second -I.
  static Path buildFrameworkExt(Path dir) throws Exception {
    Files.createDirectories(dir.resolve("res/values"));
    Set<String> known = new HashSet<>();
    Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+)/([^:]+):");
    for (String line : runCapture(List.of(opt("aapt"), "dump", "resources", opt("framework")))) {
      Matcher m = spec.matcher(line);
      if (m.find()) known.add(m.group(1) + "/" + m.group(2).replace('.', '_'));
    }
    StringBuilder defs = new StringBuilder(), pub = new StringBuilder();
    int count = 0;
    try (URLClassLoader cl = new URLClassLoader(new URL[] {Paths.get(opt("android-all")).toUri().toURL()},
        ClassLoader.getPlatformClassLoader())) {
      for (String type : List.of("attr", "color", "dimen", "string", "bool", "integer", "id", "drawable",
          "array", "style", "fraction", "plurals")) {
        Class<?> r;
        try {
          r = Class.forName("android.R$" + type, true, cl);
        } catch (ClassNotFoundException e) {
          continue;
        }
        // flagged (not yet final) APIs have ids in a staging type; keep only the regular type
        Map<Integer, Integer> typeByteCount = new HashMap<>();
        for (Field fld : r.getFields())
          if (fld.getType() == int.class) typeByteCount.merge((fld.getInt(null) >> 16) & 0xff, 1, Integer::sum);
        if (typeByteCount.isEmpty()) continue;
        int typeByte = Collections.max(typeByteCount.entrySet(), Map.Entry.comparingByValue()).getKey();
        for (Field fld : r.getFields()) {
          if (fld.getType() != int.class || !Modifier.isStatic(fld.getModifiers())) continue;
          String name = fld.getName();
          if (known.contains(type + "/" + name)) continue;
          int id = fld.getInt(null);
          if (((id >> 16) & 0xff) != typeByte) continue;
          String resName = type.equals("style") ? name.replace('_', '.') : name;
          switch (type) {
            case "attr": defs.append("<attr name=\"").append(resName).append("\"/>\n"); break;
            case "color": defs.append("<color name=\"").append(resName).append("\">#00000000</color>\n"); break;
            case "dimen": defs.append("<dimen name=\"").append(resName).append("\">0dp</dimen>\n"); break;
            case "string": defs.append("<string name=\"").append(resName).append("\">x</string>\n"); break;
            case "bool": defs.append("<bool name=\"").append(resName).append("\">false</bool>\n"); break;
            case "integer": defs.append("<integer name=\"").append(resName).append("\">0</integer>\n"); break;
            case "id": defs.append("<item type=\"id\" name=\"").append(resName).append("\"/>\n"); break;
            case "drawable": defs.append("<drawable name=\"").append(resName).append("\">#00000000</drawable>\n"); break;
            case "array": defs.append("<array name=\"").append(resName).append("\"/>\n"); break;
            case "style": defs.append("<style name=\"").append(resName).append("\" parent=\"\"/>\n"); break;
            case "fraction": defs.append("<fraction name=\"").append(resName).append("\">0%</fraction>\n"); break;
            case "plurals": defs.append("<plurals name=\"").append(resName).append("\"><item quantity=\"other\">x</item></plurals>\n"); break;
          }
          pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, resName, id));
          count++;
        }
      }
    }
    Files.writeString(dir.resolve("res/values/ext.xml"), "<resources>\n" + defs + pub + "</resources>\n");
    Files.writeString(dir.resolve("AndroidManifest.xml"),
        "<manifest xmlns:android=\"" + ANDROID_NS + "\" package=\"android\"/>\n");
    Path apk = dir.resolve("framework-ext.apk");
    run(List.of(opt("aapt"), "package", "-x", "-f", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-F", apk.toString()), dir.resolve("aapt.log"));
    System.out.println("[AndroidRes] framework extension: " + count + " resources newer than framework-res.apk");
    return apk;
  }

  /** R.txt lines: "int anim abc_fade_in 0x7f040000" / "int[] styleable X { 0x1, 0x2 }" -> "type name" -> {javaType, value} */
  static Map<String, String[]> readSymbols(Path rtxt) throws IOException {
    Map<String, String[]> m = new TreeMap<>();
    for (String line : Files.readAllLines(rtxt)) {
      if (line.isBlank()) continue;
      String[] parts = line.split(" ", 4);
      m.put(parts[1] + " " + parts[2], new String[] {parts[0], parts[3]});
    }
    return m;
  }

  static Path writeRJava(Path gen, String pkg, Map<String, String[]> symbols) throws IOException {
    Map<String, StringBuilder> byType = new TreeMap<>();
    for (Map.Entry<String, String[]> e : symbols.entrySet()) {
      String[] tn = e.getKey().split(" ");
      String[] v = e.getValue();
      byType.computeIfAbsent(tn[0], k -> new StringBuilder())
          .append("    public static final ").append(v[0]).append(' ').append(tn[1]).append(" = ")
          .append(v[1]).append(";\n");
    }
    StringBuilder sb = new StringBuilder("// generated by tools/AndroidRes.java from aapt's R.txt\npackage ")
        .append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, StringBuilder> e : byType.entrySet())
      sb.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey())
          .append("() {}\n").append(e.getValue()).append("  }\n");
    sb.append("}\n");
    Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(out.getParent());
    Files.writeString(out, sb);
    return out;
  }

  static void javac(List<Path> sources, Path outDir) throws IOException {
    javax.tools.JavaCompiler jc = javax.tools.ToolProvider.getSystemJavaCompiler();
    try (javax.tools.StandardJavaFileManager fm = jc.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
      List<String> args = List.of("-d", outDir.toString(), "-proc:none", "-nowarn", "-g:none",
          "--release", opts.getOrDefault("release", "17"));
      Boolean ok = jc.getTask(null, fm, null, args, null, fm.getJavaFileObjectsFromPaths(sources)).call();
      if (!ok) throw new IllegalStateException("javac failed for generated R classes");
    }
  }

  static String manifestPackage(Path manifest) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    return f.newDocumentBuilder().parse(manifest.toFile()).getDocumentElement().getAttribute("package");
  }

  static List<Path> xmlFiles(Path root) throws IOException {
    if (!Files.isDirectory(root)) return List.of();
    try (Stream<Path> s = Files.walk(root)) {
      return s.filter(p -> p.toString().endsWith(".xml") && Files.isRegularFile(p)).collect(Collectors.toList());
    }
  }

  static void run(List<String> cmd, Path log) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    int rc = p.waitFor();
    if (rc != 0) {
      List<String> lines = Files.readAllLines(log);
      List<String> errs = lines.stream().filter(l -> !l.contains("ResourceType W") && !l.startsWith("warning: Package not found for resource #0101")).collect(Collectors.toList());
      errs.forEach(System.err::println);
      throw new IllegalStateException("aapt failed (rc=" + rc + "), see " + log);
    }
  }

  static List<String> runCapture(List<String> cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    List<String> lines;
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      lines = r.lines().collect(Collectors.toList());
    }
    if (p.waitFor() != 0) throw new IllegalStateException("failed: " + cmd);
    return lines;
  }

  interface EntryFilter { boolean want(String name); }

  static void unzip(Path zip, Path dest, EntryFilter filter) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        if (filter != null && !filter.want(e.getName())) continue;
        Path out = dest.resolve(e.getName()).normalize();
        if (!out.startsWith(dest)) throw new IOException("bad entry " + e.getName());
        if (e.isDirectory()) {
          Files.createDirectories(out);
        } else {
          Files.createDirectories(out.getParent());
          Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static void copyTree(Path src, Path dst) throws IOException {
    try (Stream<Path> s = Files.walk(src)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        Path t = dst.resolve(src.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t);
        else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path q : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(q);
    }
  }
}
