/*
 * Turns the project's downloaded AAR files into inputs for a plain Java build plus one aapt v1
 * resource link. main gathers AARs from target/aars/main and target/aars/test and unpacks their
 * jars into the class output folders. It rewrites each main AAR's res tree under target/aar-res
 * through stage and styleables, then runs aapt once with every staged folder as an extra -S. Type
 * names read from each AAR's R.txt are kept until aapt has written the app's R.java, and then
 * writeLibraryRs turns them into per-package R stubs.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by the pom (generate-sources): puts the AARs' classes on the class paths, stages their
 * res folders in a form Debian's aapt (v1) reads, links the app's resources with aapt and writes an R class
 * for each library package. Args: project dir, aapt command, framework-res.apk.
 */
public class AndroidBuild {
    /**
     * Set at the start of main; unpackClasses and writeLibraryRs read target, so they only work
     * after main has assigned it.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = base.resolve("target");
        List<Path> mainAars = list(target.resolve("aars/main"));
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        // A test AAR that is also a main AAR is dropped here, because its classes already go into
        // the main classes folder.
        List<Path> testAars = list(target.resolve("aars/test")).stream()
                .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());
        for (Path aar : mainAars) unpackClasses(aar, target.resolve("classes"));
        for (Path aar : testAars) unpackClasses(aar, target.resolve("test-classes"));

        Path staged = target.resolve("aar-res");
        // The app's own res is the first -S. Staged library folders are appended later, and
        // --auto-add-overlay lets those later folders add resources the first one lacks.
        List<String> cmd = new ArrayList<>(List.of(args[1], "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[2],
                "-J", target.resolve("generated-sources/r").toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // Keyed by library package. When two AARs declare the same package, their type lists are
        // joined with a space; writeLibraryRs removes the duplicates.
        Map<String, String> libraryTypes = new TreeMap<>();
        // This order fixes the order of the extra -S folders: names starting material- come first,
        // then appcompat-, then the rest. The sort is stable, so each group keeps the alphabetical
        // order from list().
        mainAars.sort(Comparator.comparing(p -> order(p.getFileName().toString())));
        for (Path aar : mainAars) {
            String name = aar.getFileName().toString().replace(".aar", "");
            Path res = staged.resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                // Every main AAR needs an AndroidManifest.xml, since attr searches the text read
                // here for the first package attribute.
                String pkg = attr(read(zip, "AndroidManifest.xml"), "package");
                String rtxt = read(zip, "R.txt");
                if (rtxt != null && !rtxt.isBlank()) {
                    // Takes the second space-separated field of each R.txt line. For example, "int
                    // string title 0" gives string and "int[] styleable Foo { 0 }" gives
                    // styleable. Lines with a single field are skipped.
                    String types = Arrays.stream(rtxt.split("\n")).map(l -> l.split(" ")).filter(f -> f.length > 1)
                            .map(f -> f[1]).distinct().collect(Collectors.joining(" "));
                    libraryTypes.merge(pkg, types, (a, b) -> a + " " + b);
                }
                // Only AARs with res files left after filtering add an -S.
                if (stage(zip, res)) cmd.addAll(List.of("-S", res.toString()));
            }
        }
        Files.createDirectories(target.resolve("generated-sources/r"));
        // inheritIO shows aapt's messages in the build output. A non-zero exit stops the build
        // before writeLibraryRs, which reads the R.java that aapt produces.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        writeLibraryRs(libraryTypes);
    }

    static int order(String name) {
        return name.startsWith("material-") ? 0 : name.startsWith("appcompat-") ? 1 : 2;
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder gives an empty mutable list, so main can still sort it.
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static String read(ZipFile zip, String entry) throws IOException {
        ZipEntry e = zip.getEntry(entry);
        if (e == null) return null;
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String attr(String xml, String name) {
        // The name goes into the pattern unescaped and only the first match counts. For example,
        // package="a.b" yields a.b, and no match yields null.
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** Unzips classes.jar and libs/*.jar of an AAR into dir, once per AAR. */
    static void unpackClasses(Path aar, Path dir) throws IOException {
        // The stamp name joins the output folder and the AAR name, for example classes-x.aar, so
        // one AAR can be unpacked into both classes and test-classes. The stamp is written only
        // after every entry is copied, so a run that fails partway repeats in full.
        Path stamp = target.resolve("aar-stamps").resolve(dir.getFileName() + "-" + aar.getFileName());
        if (Files.exists(stamp)) return;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                // && binds tighter than ||, so this keeps classes.jar and any .jar under libs/.
                if (!(n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar"))) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                    for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                        String cn = c.getName();
                        // Jar metadata and module descriptors are left out of the merged folder.
                        // Classes at the same path are overwritten by whichever jar comes later.
                        if (c.isDirectory() || cn.startsWith("META-INF/") || cn.endsWith("module-info.class")) continue;
                        Path out = dir.resolve(cn);
                        Files.createDirectories(out.getParent());
                        Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        Files.createDirectories(stamp.getParent());
        Files.writeString(stamp, "");
    }

    /**
     * Matches a whole locale segment: a two- or three-letter language, a b+ tag or an rXX region.
     * values-fr and values-en-rUS match, but values-land does not, because the letters must be
     * followed by a dash or the end.
     */
    static final Pattern LANGUAGE = Pattern.compile("-([a-z]{2,3}|b\\+.*|r[A-Z]{2})(-|$)");
    /**
     * A trailing -vN qualifier. Folders with N above 29 are skipped, for example values-v31, while
     * values-v21 is kept.
     */
    static final Pattern API = Pattern.compile("-v(\\d+)$");

    /** Copies the AAR's res folder into dir, rewritten for aapt v1. Returns false when it has none. */
    static boolean stage(ZipFile zip, Path dir) throws IOException {
        Map<String, String> files = new TreeMap<>();
        for (ZipEntry e : Collections.list(zip.entries())) {
            String n = e.getName();
            if (!n.startsWith("res/") || e.isDirectory()) continue;
            String folder = n.split("/")[1];
            Matcher api = API.matcher(folder);
            if (LANGUAGE.matcher(folder).find() || api.find() && Integer.parseInt(api.group(1)) > 29) continue;
            // The key is the path without res/. The value is unused, and the TreeMap gives a
            // sorted order.
            files.put(n.substring(4), null);
        }
        if (files.isEmpty()) return false;
        // An already staged folder is reused as it is, so deleting target/aar-res forces the
        // rewrite to run again.
        if (Files.exists(dir)) return true;
        // Macros from all values files are collected before any file is written, because a file
        // may use a macro that is defined in another file.
        Map<String, String> macros = new HashMap<>();
        for (String n : files.keySet()) {
            if (!n.startsWith("values")) continue;
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(read(zip, "res/" + n));
            while (m.find()) macros.put(m.group(1), m.group(2));
        }
        for (String n : files.keySet()) {
            Path out = dir.resolve(n);
            Files.createDirectories(out.getParent());
            if (!n.endsWith(".xml")) {
                try (InputStream in = zip.getInputStream(zip.getEntry("res/" + n))) {
                    Files.copy(in, out);
                }
                continue;
            }
            String xml = read(zip, "res/" + n);
            Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(expand(macros, m.group(1))));
            xml = m.appendTail(sb).toString();
            if (n.startsWith("values")) {
                // Removes macro definitions and turns <id name="x"/> into an id item. A dimen
                // ending in %, such as 50%, becomes an untyped dimen item. The android:lStar attr
                // is renamed to a local android_lStar, which is declared as a float attr at the
                // top when it is used.
                xml = xml.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "")
                        .replaceAll("<id name=(\"[^\"]+\")\\s*/>", "<item type=\"id\" name=$1/>")
                        .replaceAll("<dimen name=(\"[^\"]+\")>([^<]*%)</dimen>", "<item type=\"dimen\" name=$1>$2</item>")
                        .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\"/>");
                if (xml.contains("\"android_lStar\"")) {
                    xml = xml.replaceFirst("<resources([^>]*)>", "<resources$1><attr name=\"android_lStar\" format=\"float\"/>");
                }
                xml = styleables(xml);
            } else {
                // In every other XML file, @id references become @+id so the id is created
                // wherever it is first used, and android:lStar attributes point to the local attr.
                xml = xml.replace("\"@id/", "\"@+id/").replace("android:lStar=", "app:android_lStar=");
            }
            Files.writeString(out, xml);
        }
        return true;
    }

    static String expand(Map<String, String> macros, String name) {
        // Every referenced macro must be defined and every chain must end. For example, a →
        // "@macro/b" → "4dp" resolves a to 4dp.
        String v = macros.get(name).trim();
        return v.startsWith("@macro/") ? expand(macros, v.substring(7)) : v;
    }

    /** Inside each declare-styleable: one entry per attr, and no format on android: attrs. */
    static String styleables(String xml) {
        Matcher m = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Set<String> seen = new HashSet<>();
            Matcher a = Pattern.compile("(?s)<attr\\b[^>]*?name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)").matcher(m.group());
            StringBuilder block = new StringBuilder();
            while (a.find()) {
                String name = a.group(1);
                // For example, a block with two color attrs keeps only the first, and
                // android:textColor with a format keeps only its bare name.
                String text = !seen.add(name) ? ""
                        : name.startsWith("android:") ? "<attr name=\"" + name + "\"/>" : a.group();
                a.appendReplacement(block, Matcher.quoteReplacement(text));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(a.appendTail(block).toString()));
        }
        return m.appendTail(sb).toString();
    }

    /** Each library package gets an R whose inner classes extend the app R's, so their fields resolve. */
    static void writeLibraryRs(Map<String, String> libraryTypes) throws IOException {
        Path rDir = target.resolve("generated-sources/r");
        Path appR = rDir.resolve("com/galtevex/android/R.java");
        // The app's inner R classes are made non-final so the library stubs can extend them, and
        // the file is rewritten in place.
        String r = Files.readString(appR).replace("public static final class", "public static class");
        Files.writeString(appR, r);
        Set<String> appTypes = new HashSet<>();
        Matcher t = Pattern.compile("public static class (\\w+)").matcher(r);
        while (t.find()) appTypes.add(t.group(1));
        for (Map.Entry<String, String> e : libraryTypes.entrySet()) {
            // The app's own package is skipped because aapt already wrote its R.
            if (e.getKey().equals("com.galtevex.android")) continue;
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            // The TreeSet removes duplicates and sorts, so "string attr string" gives attr and
            // string. A type that the app's R lacks gets an empty class with no superclass.
            for (String type : new TreeSet<>(Arrays.asList(e.getValue().split(" ")))) {
                sb.append("    public static final class ").append(type)
                        .append(appTypes.contains(type) ? " extends com.galtevex.android.R." + type : "").append(" {}\n");
            }
            Path out = rDir.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.append("}\n").toString());
        }
    }
}
