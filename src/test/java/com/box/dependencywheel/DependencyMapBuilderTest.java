/*
 * Builds a small source tree of four packages at the fixed SOURCE path, runs
 * DependencyMapBuilder.main, and checks the matrix it writes to DATA against the imports in those
 * files. The output is turned into JSON before it is parsed, and every row and column pair is
 * compared. The folders made and the output file are removed in finally.
 */
package com.box.dependencywheel;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Runs the program on its fixed folder, which the test makes and then removes. */
public class DependencyMapBuilderTest {

    private static final File SOURCE = new File(
            "/Users/devuser/android-app/v2sdk/java/external/BoxJavaLibraryV2/src/com/box/boxjavalibv2");
    private static final File DATA = new File("/Users/devuser/data.txt");

    @Test
    public void writesThePackageDependencyMatrix() throws Exception {
        // Climbs from SOURCE to the highest folder whose parent already exists, so deleting that
        // folder in finally removes the tree written below it.
        File made = SOURCE;
        while (!made.getParentFile().exists()) {
            made = made.getParentFile();
        }
        try {
            write("a/A.java", "package com.box.boxjavalibv2.a;\nimport java.util.List;\n\n"
                    + "import com.box.boxjavalibv2.b.B;\nclass A {}\n");
            write("b/B.java", "package com.box.boxjavalibv2.b;\nimport com.box.boxjavalibv2.b.c.d.D;\nclass B {}\n");
            write("b/c/d/D.java", "package com.box.boxjavalibv2.b.c.d;\nclass D {}\n");
            write("Top.java", "package com.box.boxjavalibv2;\n\nimport com.box.boxjavalibv2.a.A;\nclass Top {}\n");
            DependencyMapBuilder.main(new String[0]);

            String text = FileUtils.readFileToString(DATA, StandardCharsets.UTF_8);
            // Single quotes become double quotes and the packageNames and matrix keys get quotes,
            // so Jackson can read the output as JSON.
            JsonNode map = new ObjectMapper().readTree(
                    text.replace('\'', '"').replace("packageNames:", "\"packageNames\":").replace("matrix:", "\"matrix\":"));
            List<String> names = new ArrayList<String>();
            map.get("packageNames").forEach(name -> names.add(name.asText()));
            // The four packages written above, plus main.
            assertEquals(5, names.size());
            JsonNode matrix = map.get("matrix");
            String root = "com.box.boxjavalibv2";
            for (String from : names) {
                for (String to : names) {
                    // Rows are from and columns are to, both indexed by position in packageNames.
                    // main has 1 toward every other package, and each import of a package under
                    // the root gives 1. The java.util import counts nowhere, and every other pair
                    // is 0.
                    int expected = from.equals("main") && !to.equals("main")
                            || from.equals(root + ".a") && to.equals(root + ".b")
                            || from.equals(root + ".b") && to.equals(root + ".b.c.d")
                            || from.equals(root) && to.equals(root + ".a") ? 1 : 0;
                    assertEquals(from + " on " + to, expected, matrix.get(names.indexOf(from)).get(names.indexOf(to)).asInt());
                }
            }
        } finally {
            FileUtils.deleteQuietly(made);
            FileUtils.deleteQuietly(DATA);
        }
    }

    private static void write(String path, String text) throws Exception {
        FileUtils.writeStringToFile(new File(SOURCE, path), text, StandardCharsets.UTF_8);
    }
}
