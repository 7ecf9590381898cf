/*
 * Stand-in for the program's login/info and quote servers: the launcher. Starts the stand-in
 * (with the payment gateway) on system property standin.port (default 18080), then calls the
 * static main of the class named by the first argument with the remaining arguments, e.g.
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18080 -cp ... standin.Start \
 *        org.microemu.app.Headless --rms memory ... cysaren.CMainMIDlet
 */
package standin;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class Start {
    private Start() { }

    public static void main(String[] args) throws Exception {
        StandinServer.start();
        if (args.length == 0) {
            Thread.currentThread().join();
            return;
        }
        Method main = Class.forName(args[0]).getMethod("main", String[].class);
        main.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }
}
