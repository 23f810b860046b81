/*
 * Prepares Android libraries and resources for a build that has no Android plugin. Each AAR under
 * target/aars/all is unpacked once into target/aar/NAME. Its jars are extracted into a class
 * folder, and its values XML is rewritten for aapt. main then adds the res folders and package
 * names of the AARs that also sit in aars/main to a single aapt command and runs it. It then
 * checks each hex id in the source-tree R.java against the generated R.java. The only state shared
 * between steps is the growing command list and the files under target.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven: unpacks the AARs that copy-dependencies put in target/aars (classes onto
 * target/classes or target/test-classes, res/R.txt/manifest into target/aar/NAME), links the resources
 * with Debian's aapt into target/aapt/resources.ap_ plus the R classes, and checks that the shipped
 * R.java keeps its numbers. Usage: java build/PrepareAndroid.java BASEDIR
 */
public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        // args[0] is the project base directory; with no argument this throws
        // ArrayIndexOutOfBoundsException.
        Path base = Path.of(args[0]), target = base.resolve("target");
        // The fixed part of the aapt command: -m writes R under package folders in -J, and
        // --auto-add-overlay lets later -S folders add new resources. One -S per linked AAR is
        // appended in the loop.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
            "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", "src/main/res"));
        // Packages that also get R classes, kept without duplicates in the sorted order of the AAR
        // files.
        List<String> packages = new ArrayList<>();
        // list sorts paths, so the -S order and the extra-packages order stay the same between
        // runs. A missing folder means no iterations.
        for (Path aar : list(target.resolve("aars/all"))) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // An AAR counts as main when a file of the same name is also in aars/main. Other AARs
            // are test-only: their classes go to test-classes and their resources are never
            // linked.
            boolean main = Files.exists(target.resolve("aars/main").resolve(aar.getFileName()));
            Path out = target.resolve("aar").resolve(name);
            // .stamp is created only after every unpack step has finished, so an AAR is unpacked
            // once. If a step throws, the next run redoes it and overwrites the files already
            // written.
            if (!Files.exists(out.resolve(".stamp"))) {
                unzip(Files.newInputStream(aar), out, null);
                Path classes = target.resolve(main ? "classes" : "test-classes");
                // libs entries plus classes.jar; the check below skips non-jar files and a missing
                // classes.jar.
                List<Path> jars = new ArrayList<>(list(out.resolve("libs")));
                jars.add(out.resolve("classes.jar"));
                // Jars are extracted in list order into the same folder, so a later jar overwrites
                // a class at the same path. Each jar's manifest is left out.
                for (Path jar : jars) if (jar.toString().endsWith(".jar") && Files.exists(jar)) unzip(Files.newInputStream(jar), classes, "META-INF/MANIFEST.MF");
                // Only files directly inside res folders whose name starts with values are
                // rewritten, for example values or values-v21.
                for (Path values : list(out.resolve("res"))) for (Path xml : list(values)) if (values.getFileName().toString().startsWith("values")) fixValues(xml);
                Files.createFile(out.resolve(".stamp"));
            }
            // Test-only AARs stop here, so neither their res nor their package reaches aapt.
            if (!main) continue;
            if (Files.isDirectory(out.resolve("res"))) { cmd.add("-S"); cmd.add(out.resolve("res").toString()); }
            Path rTxt = out.resolve("R.txt");
            // Only an AAR with a non-empty R.txt adds its package. Its AndroidManifest.xml must
            // then exist, or readString throws.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                // The first package attribute is taken; package="a.b" adds a.b.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(out.resolve("AndroidManifest.xml")));
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
        }
        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(target.resolve("aapt"));
        // Extra packages are joined with colons, so a and b give a:b. -F names the packed resource
        // file, and the text symbols go to target/aapt.
        cmd.addAll(List.of("-J", gen.toString(), "--extra-packages", String.join(":", packages),
            "-F", target.resolve("aapt/resources.ap_").toString(), "--output-text-symbols", target.resolve("aapt").toString()));
        Files.createDirectories(gen);
        // aapt runs in the base folder so the relative src/main paths in cmd resolve. It shares
        // this console, and any non-zero exit aborts.
        if (new ProcessBuilder(cmd).directory(base.toFile()).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path generated = gen.resolve("com/ellevik/mangochat/R.java");
        // Whitespace is collapsed to single spaces so the one-line regex below can match class
        // bodies across line breaks.
        String linked = Files.readString(generated).replaceAll("\\s+", " ");
        // Each class NAME { ... } span up to its first closing brace in the shipped R.java is
        // checked in turn.
        Matcher cls = Pattern.compile("class (\\w+) \\{([^}]*)\\}").matcher(Files.readString(base.resolve("src/main/java/com/ellevik/mangochat/R.java")));
        while (cls.find()) {
            Matcher id = Pattern.compile("int (\\w+) = (0x\\w+);").matcher(cls.group(2));
            // The linked file is searched without spaces around =. Example: shipped "int app_name
            // = 0x7f0b0001;" inside class string must appear as "int app_name=0x7f0b0001;" inside
            // class string of the linked text, or the build stops.
            while (id.find()) if (!Pattern.compile("class " + cls.group(1) + " \\{[^}]*int " + id.group(1) + "=" + id.group(2) + ";").matcher(linked).find())
                throw new IllegalStateException("R." + cls.group(1) + "." + id.group(1) + " is not " + id.group(2) + " in the linked resources");
        }
        // Only the app package's generated R.java is removed; R classes of extra packages stay in
        // generated-sources/aapt.
        Files.delete(generated);
    }

    /** aapt1 on the API 29 framework knows no android:lStar and no short <id name=""/>. */
    static void fixValues(Path xml) throws IOException {
        String s = Files.readString(xml);
        // The lStar attr becomes a local float attr named android_lStar, items that set
        // android:lStar are dropped, and self-closing id tags become item tags of type id. The
        // file is rewritten only if one of these changed it.
        String fixed = s.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>")
            .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "")
            .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        if (!fixed.equals(s)) Files.writeString(xml, fixed);
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder or a plain file gives an empty list, so callers need no existence
        // check.
        if (!Files.isDirectory(dir)) return List.of();
        // try-with-resources closes the directory stream; the order is by path.
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().toList(); }
    }

    static void unzip(InputStream in, Path dest, String skip) throws IOException {
        // Closing the ZipInputStream also closes the stream passed in, so callers hand over newly
        // opened streams.
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path p = dest.resolve(e.getName()).normalize();
                // Directory entries are skipped, and so is the entry named exactly skip; a null
                // skip matches nothing. So is any entry whose normalized path leaves dest, such as
                // ../x.
                if (e.isDirectory() || e.getName().equals(skip) || !p.startsWith(dest)) continue;
                // Parent folders are created per file, because directory entries are never
                // processed.
                Files.createDirectories(p.getParent());
                // Copies the current entry's bytes up to its end and replaces any file already
                // there.
                Files.copy(zip, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
