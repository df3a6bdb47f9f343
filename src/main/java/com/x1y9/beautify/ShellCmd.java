/*
 * Runs a command from the "cmd" argument after ActivityUtils.prepareCommand, and toasts its
 * non-empty output when "show" is true. runCommand splits the command into program and arguments
 * without a shell, merges stderr into stdout, reads to end of stream, then waits for exit. Any
 * exception is rethrown as a RuntimeException carrying only the message.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.widget.Toast;

import com.x1y9.app.App;
import com.x1y9.app.util.ActivityUtils;
import com.x1y9.app.util.NumberUtils;
import com.x1y9.app.util.ObjectUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

public class ShellCmd extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        String cmd = ActivityUtils.prepareCommand(ObjectUtils.asText(args.get("cmd")));
        try {
            String result = runCommand(cmd);
            if(!ObjectUtils.isEmpty(result)) {
                if(NumberUtils.toBoolean(args.get("show"))) {
                    Toast.makeText(App.getAppContext(), result, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // The original exception type and stack trace are not kept, only the message.
            throw new RuntimeException(e.getMessage());
        }
    }

    public static String runCommand(String command) throws IOException, InterruptedException {
        StringBuilder output = new StringBuilder();
        // Each space, tab, CR or LF splits, so quotes do not group arguments and doubled
        // separators give empty ones: "ls  -l" becomes ["ls","","-l"].
        ProcessBuilder builder = new ProcessBuilder(command.split("[ \\r\\n\\t]"));
        // Merging the streams means only one pipe has to be drained.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, so multi-line output runs together.
                output.append(line);
            }
        }
        // Output is drained before waiting so the process cannot block on a full pipe; the exit
        // code is ignored.
        process.waitFor();
        return output.toString();
    }
}
