// Stand-in for Unity's UnityPlayer (the engine is not rebuilt here): a plain view that shows the
// game's place on screen, the command line it starts with (printed, as the engine reads it at
// start), and the messages that the Java side sends to the game's C# objects.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /** The activity that hosts the game; Unity's plug-ins read it. */
    public static Activity currentActivity;

    /** Every message sent to the game, oldest first, as {gameObject, method, message}. */
    public static final List<String[]> MESSAGES = new ArrayList<>();

    /** The command line the game was started with. */
    private final String commandLine;

    public UnityPlayer(Context context, String commandLine) {
        super(context);
        this.commandLine = commandLine;
        System.out.println("unity command line: " + commandLine);
        setContentDescription("Unity");
    }

    public String getCommandLine() {
        return commandLine;
    }

    /** Hands a message to a method of a GameObject of the game's C# side. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unlike Unity's, this only records the message and prints it; no C# object receives it.
        synchronized (MESSAGES) {
            MESSAGES.add(new String[]{gameObject, method, message});
        }
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
