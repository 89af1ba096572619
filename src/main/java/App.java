public class App {
    /**
     * Starting the server is the only work done here; any exception from it ends the program.
     */
    public static void main(String[] args) throws Exception {
        // Start the RequestHandler
        new RequestHandler().startServer();
    }
}
