/*
 * Runs the database-config program as its own Java process in a temporary folder, so that it
 * writes res/raw/ormlite_config.txt there. The test then reads the dataClass= lines of that file
 * to check which tables it declares and in what order. Finally it compares the whole file with the
 * copy under src/main/res, leaving out the generation-time line that differs on every run.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The second program: run as README says (its main, from a folder holding res/raw), here in a
 * temporary folder so that src/main/res is left alone.
 */
public class ViewerDatabaseConfigUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** It writes a table for each persisted class, and the app ships exactly what it writes. */
    @Test
    public void writesTheConfigThatTheAppShips() throws Exception {
        // Created before the program starts, since the program writes into res/raw under its
        // working directory.
        File raw = folder.newFolder("res", "raw");
        // Uses the java binary of the running JVM and the test's own classpath, so the child
        // process finds ViewerDatabaseConfigUtil and its libraries as the test does; stderr is
        // merged into stdout.
        Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "ViewerDatabaseConfigUtil")
                .directory(folder.getRoot()).redirectErrorStream(true).start();
        // Reading all output before waitFor empties the pipe, so the child cannot stall on a full
        // buffer and never exit.
        String output = new String(program.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The program's output is the failure message when the exit code is not 0.
        assertEquals(output, 0, program.waitFor());

        List<String> written = withoutDate(new File(raw, "ormlite_config.txt"));
        List<String> tables = new ArrayList<String>();
        for (String line : written) {
            if (line.startsWith("dataClass=")) {
                tables.add(line.substring("dataClass=".length()));
            }
        }
        // List equality compares element by element, so this checks the order in which the tables
        // are written as well as which ones.
        assertEquals(Arrays.asList(
                "com.apple.fashion.library.preview.FolioPreviewRecord",
                "com.apple.fashion.model.Folio",
                "com.apple.fashion.model.Article",
                "com.apple.fashion.model.Section",
                "com.apple.fashion.model.OtherFolioPart",
                "com.apple.fashion.library.operation.SectionDownload",
                "com.apple.fashion.library.operation.FolioDownload",
                "com.apple.fashion.library.operation.FolioUpdate",
                "com.apple.fashion.library.operation.FolioArchive",
                "com.apple.fashion.library.operation.SectionUpdate",
                "com.apple.fashion.model.Subscription"), tables);
        // A relative path, resolved against the test process's working directory.
        assertEquals(withoutDate(new File("src/main/res/raw/ormlite_config.txt")), written);
    }

    /**
     * Lines starting with "# generated on" differ between runs, so both files drop them before
     * being compared; the copy into a new ArrayList lets removeIf change the list.
     */
    private static List<String> withoutDate(File config) throws Exception {
        List<String> lines = new ArrayList<String>(Files.readAllLines(config.toPath(), StandardCharsets.UTF_8));
        lines.removeIf(line -> line.startsWith("# generated on"));
        return lines;
    }
}
