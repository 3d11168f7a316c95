/*
 * Runs Async with the command-line arguments and prints its return code.
 */
import belnetor.Async;

public class async {
    public static void main(String[] args) {
        Async async = new Async();
        System.out.println("Application exited with return code: " + async.run(args));
    }
}
