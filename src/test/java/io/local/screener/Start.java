package io.local.screener;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The program's start: the replacement server, then MainActivity in Robolectric, its host. After each step
 * it prints the text on the window and saves it as target/screen.png. Steps are read from standard input,
 * one a line: tap TEXT, type TEXT (the first field), type HINT=TEXT, open URI, back, wait [SECONDS]; {code}
 * and {token} in a step stand for a new pairing code and link token from the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Drive.server().introduce();
        Drive d = new Drive();
        show(d, "start");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            // {code} and {token} stand for a pairing code and a link token that the server hands out now.
            if (line.contains("{code}")) line = line.replace("{code}", Drive.server.newPairingCode());
            if (line.contains("{token}")) line = line.replace("{token}", Drive.server.newLinkToken());
            String word = line.split(" ", 2)[0], rest = line.length() > word.length() ? line.substring(word.length() + 1) : "";
            try {
                switch (word) {
                    case "tap" -> d.tap(rest);
                    case "type" -> {
                        int eq = rest.indexOf('=');
                        if (eq > 0) d.type(rest.substring(0, eq), rest.substring(eq + 1));
                        else d.type(null, rest);
                    }
                    case "open" -> d.open(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
                    case "back" -> d.back();
                    case "wait" -> d.pass(rest.matches("[0-9]{1,3}") ? Integer.parseInt(rest) : 0);
                    default -> d.settle();
                }
            } catch (AssertionError e) {
                System.out.println("! " + e.getMessage().split("\n")[0]);
            }
            show(d, line);
        }
    }

    static void show(Drive d, String step) throws Exception {
        d.shot(new File("target/screen.png"));
        System.out.println("== " + step + " ==\n" + d.screen() + "\n");
    }
}
