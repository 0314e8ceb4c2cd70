import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.dbcmd.AbsCmdUIServ;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The UI's part on a terminal: arguments are JDBC URL, user and password; each stdin line is
 * handed to runsql, and the next is read once the run ends.
 */
public class CmdConsole {
    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Semaphore ended = new Semaphore(0);
        AbsCmdUIServ ui = new AbsCmdUIServ(new JdbcBean(args[0], args[1], args.length > 2 ? args[2] : "")) {
            public void run_start() {
            }

            public void run_end() {
                ended.release();
            }

            public void sendStr2TextPanel(String str) {
                System.out.print(str);
            }

            public void sendTop2TextPanel(String str) {
                System.out.print(str);
            }

            public List<String> getFileLines(String filePath) throws Exception {
                return Files.readAllLines(Paths.get(filePath), StandardCharsets.UTF_8);
            }

            public void replaceSql(String str) {
                System.out.print(str);
            }

            public String getInputValue(String name) {
                System.out.print("\n" + name + ": ");
                try {
                    return in.readLine();
                } catch (Exception e) {
                    return null;
                }
            }

            public void clearUi() {
                System.out.print("\033[H\033[2J");
            }
        };
        System.out.print(ui.getTopStr());
        for (String line; (line = in.readLine()) != null;) {
            ui.runsql(line);
            ended.acquire();
        }
        System.out.println();
        ui.close();
    }
}
