import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Util {
    /**
     * Returns the lines of the named file, read from the working directory; a file that cannot be
     * read is printed and yields an empty list.
     */
    public static List<String> getStockListFromFile(String fileName) {
        try {
            // Decodes as UTF-8, so a file with malformed bytes also lands in the catch and yields
            // the empty list.
            return Files.readAllLines(Paths.get(fileName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }
}
