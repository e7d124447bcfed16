/*
 * Controls Windows services, maps ports to process ids and process names, kills processes and
 * reads the CPU id by running sc, netstat, tasklist, taskkill and PowerShell as child processes.
 * runAndGet gathers a command's output decoded as GBK, and each query method parses that text by
 * the tool's column layout. The run overloads wait for the command but ignore its output. Query
 * methods throw RuntimeException when the expected text is absent.
 */
package com.prinono.dentalstation.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WinUtil {

    public static void startService(String name) {
        // The call blocks until sc exits. Its exit code and output are ignored, so a failed start
        // is not reported.
        run("cmd.exe", "/c", "sc", "start", name);
    }

    public static void stopService(String name) {
        run("cmd.exe", "/c", "sc", "stop", name);
    }

    /**
     * 根据端口查找占用该端口的进程id
     *
     * @param port /
     * @return 进程id
     */
    public static List<Long> findPidByPort(long port) {
        // The "|" is an argument to cmd.exe /c, so cmd does the piping. findstr matches the port
        // as a substring anywhere in the line, so port 80 also picks up lines containing 8080.
        String s = runAndGet("cmd.exe", "/c", "netstat", "-aon", "|", "findstr", String.valueOf(port));
        String[] split = s.split("\n");
        Set<Long> pids = new HashSet<>();
        for (String line : split) {
            if (line == null || line.length() == 0) continue;
            int index = line.lastIndexOf(" ");
            if (index >= 0) {
                String substring = line.substring(index + 1);
                try {
                    Long pid = Long.valueOf(substring);
                    if (!pid.equals(0L)) pids.add(pid);
                } catch (Exception e) {
                    // A line whose last column is not a number is logged and skipped, and the loop
                    // continues.
                    log.error("解析端口号所在进程失败，line：{}", line);
                }
            }
        }
        return new ArrayList<>(pids);
    }

    /**
     * 根据pid查找该id的进程名称
     *
     * @param pid /
     * @return 进程名称
     */
    public static List<String> findProcessNameByPid(long pid) {
        List<String> list = new ArrayList<>();
        // findstr matches the pid as a substring anywhere in a line, so several process names can
        // be returned.
        String s = runAndGet("cmd.exe", "/c", "tasklist", "|", "findstr", String.valueOf(pid));
        String[] split = s.split("\n");
        for (String line : split) {
            if (line == null || line.length() == 0) continue;
            int index = line.indexOf(" ");
            if (index >= 0) {
                // The process name is taken as the text before the first space on each matching
                // line.
                String processName = line.substring(0, index);
                list.add(processName);
            }
        }
        return list;
    }

    /**
     * 查找服务所在目录
     *
     * @param name 服务名
     * @return 服务所在目录
     */
    public static String getServiceLocation(String name) {
        String s = runAndGet("cmd.exe", "/c", "sc", "qc", name);
        // The only check that the service exists is whether the output mentions its name at all.
        if (!s.contains(name)) throw new RuntimeException("服务不存在");
        String[] split = s.split("\n");
        for (String s1 : split) {
            if (s1.contains("BINARY_PATH_NAME")) {
                // For a quoted path, the text between the first and last quote is returned. For
                // example, BINARY_PATH_NAME : "C:\App\svc.exe" -k gives C:\App\svc.exe. Without
                // quotes, start is 0 and end is -1, so the trimmed text after the first colon is
                // returned.
                int start = s1.indexOf("\"") + 1;
                int end = s1.lastIndexOf("\"");
                if (end < start) return s1.substring(s1.indexOf(":") + 1).trim();
                return s1.substring(start, end);
            }
        }
        throw new RuntimeException("服务不存在");
    }

    /**
     * 查询某个Windows服务的状态
     *
     * @param name /
     * @return /
     */
    public static Status getServiceStatus(String name) {
        String s = runAndGet("cmd.exe", "/c", "sc", "query", name);
        if (!s.contains(name)) throw new RuntimeException("服务不存在");
        String[] split = s.split("\n");
        for (String s1 : split) {
            if (s1.contains("STATE")) {
                String[] split1 = s1.split(" ");
                // The state name is the last space-separated token of the STATE line. It is
                // compared case-insensitively with the Status names.
                String statusStr = split1[split1.length - 1];
                for (Status value : Status.values()) {
                    if (value.toString().equalsIgnoreCase(statusStr)) {
                        return value;
                    }
                }
            }
        }
        // This is also reached when a STATE line's last token matches no Status value.
        throw new RuntimeException("未知的服务状态: " + name);
    }

    /**
     * 结束进程
     *
     * @param pid /
     * @return /
     */
    public static String kill(Long pid) {
        // The "-f" flag forces termination, and the method returns taskkill's text output.
        return runAndGet("cmd.exe", "/c", "taskkill", "/pid", String.valueOf(pid), "-f");
    }

    public static String getCpuId() {
        String s = runAndGet("powershell", "-Command", "Get-CimInstance Win32_Processor | Select-Object -ExpandProperty ProcessorId");
        // The result is the first non-blank output line, or "" when the command prints nothing.
        return s.lines()
                .filter(str -> !str.trim().isEmpty())
                .findFirst()
                .orElse("");
    }

    /**
     * Standard error is merged into standard output. The call waits without a time limit for the
     * process to exit, and every exception is rethrown as RuntimeException.
     */
    private static void run(String... cmd) {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            process.waitFor();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Standard output is read to end of stream, decoded as GBK, with each line followed by "\n".
     * Standard error is not redirected, and the exit code is not checked.
     */
    private static String runAndGet(String... cmd) {
        try {
            ProcessBuilder builder = new ProcessBuilder();
            List<String> list = Arrays.stream(cmd).collect(Collectors.toList());
            Process process = builder.command(list).start();
            // 读取命令输出（GBK编码）
            InputStream inputStream = process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "gbk"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the private varargs run, this overload drains the merged output on a separate thread
     * and bounds the wait to five minutes.
     */
    public static void run(List<String> cmd) {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            // 持续读取并丢弃输出，避免输出缓冲区写满导致进程阻塞
            new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    while (reader.readLine() != null) {
                    }
                } catch (IOException e) {
                    log.info(e.getMessage());
                }
            }).start();

            // 这里设置超时为 5分钟
            boolean finished = process.waitFor(5, TimeUnit.MINUTES);
            if (!finished) {
                log.info("进程执行超时,杀死进程: {}", process.info());
                // On timeout the process is only asked to stop with destroy, and the method
                // returns normally, so callers cannot tell a timeout from completion.
                process.destroy();
            }
        } catch (Exception e) {
            log.error("执行命令失败: {}, e: ", cmd, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * These names match the state words printed by "sc query", and getServiceStatus compares them
     * case-insensitively.
     */
    public enum Status {
        RUNNING,
        STOPPED,
        PAUSED,
        START_PENDING,
        STOP_PENDING,
        PAUSE_PENDING,
        CONTINUE_PENDING
    }
}
