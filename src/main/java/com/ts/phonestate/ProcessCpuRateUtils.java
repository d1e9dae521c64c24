/*
 * Static helpers that read load figures from procfs, sysfs and shell commands for the overlay
 * service. getCPURateDesc reads /proc/stat twice, 100 ms apart, and turns the change in busy and
 * total jiffies into a percentage string. The memory helpers return sizes already formatted as
 * text. The three frequency readers parse the first line of a cpu0 cpufreq file, and getCpuTemp
 * reads thermal zone 0 through cat. Most readers catch their I/O errors and fall back to 0, or to
 * -1 for the CPU rate.
 */
package com.ts.phonestate;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessCpuRateUtils {
    /**
     * Only cpu0's files are read; the frequencies of other cores are not looked at.
     */
    private static final String MaxPath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    private static final String CurPath = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
    private static final String MinPath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";

    /**
     * 获取当前进程的CPU使用率
     *
     */
    public static int getProcessCpuRate() {

        // Runs top once and stops at the first non-blank output line, so only that one line is
        // parsed; if top cannot be started, the IOException is caught and 0 is returned.
        int cpuRate = 0;

        Process process = null;
        String Result = "";
        String TotalCpuTime[];
        StringBuilder stringBuilder = new StringBuilder();

        try {
            //使用top命令来获取当前进程的cpu情况
            process = Runtime.getRuntime().exec("top -n 1");

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            while (true){
                Result = reader.readLine();
                if (Result == null){
                    break;
                }
                if (Result.trim().length() < 1) {
                    continue;
                } else {
                    //拼接后Result为：User 5% , System 10.7%
                    TotalCpuTime = Result.split("%");
                    stringBuilder.append("USER:" + TotalCpuTime[0] + "\n");
                    TotalCpuTime = TotalCpuTime[0].split("User");
                    String[] SystemCpuTime = TotalCpuTime[1].split("System");

                    stringBuilder.append("CPU:" + TotalCpuTime[1].trim() + " length:" + TotalCpuTime[1].trim().length() + "\n");
                    stringBuilder.append("SYS:" + SystemCpuTime[1].trim() + " length:" + SystemCpuTime[1].trim().length() + "\n");
                    //User 5%    System 10.7%   cpu为这两个之和
                    cpuRate = Integer.parseInt(TotalCpuTime[1].trim()) + Integer.parseInt(SystemCpuTime[1].trim());
                    break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return (cpuRate);
    }

    /**
     * Logs every non-blank line of one top run (10 entries, sorted by cpu) under the app tag;
     * cpuRate is never changed, so the result is 0.
     */
    public static int getProcessCpuRate1() {

        int cpuRate = 0;

        Process process = null;
        String Result = "";

        try {
            //使用top命令来获取当前进程的cpu情况
            process = Runtime.getRuntime().exec("top -m 10 -n 1 -s cpu");

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));


            while (true){
                Result = reader.readLine();
                if (Result == null){
                    break;
                }
                if (Result.trim().length() < 1) {
                    continue;
                } else {
                    Log.d(MainActivity.TAG, "Result = " + Result);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return (cpuRate);
    }

    // 对 /proc/stat 采样两次，
    // CPU百分比 = （两次总时间差 - 两次空闲时间差）/ 两次总时间差
    public static String getCPURateDesc(){

        String path = "/proc/stat";// 系统CPU信息文件
        // Index 0 holds the first sample and index 1 the second; each is a sum over all cpu lines.
        long totalJiffies[] = new long[2];
        long totalIdle[] = new long[2];
        // Number of cpu lines seen in the first pass; it caps how many the second pass reads.
        int firstCPUNum = 0;
        String load = "";
        int cpuNum = 0 ;// cpu 核总数

        BufferedReader cpuReader = null;

        // Stays -1 unless both samples are usable, so a failed read shows as "cpu:-1.00".
        double cpux = -1;

        // The leading space in the pattern skips the digit in labels such as "cpu0", so only the
        // numeric fields after the label match.
        Pattern p = Pattern.compile(" [0-9]+"); //筛选数字字符
        for (int i = 0; i < 2; i++) {
            totalJiffies[i] = 0;
            totalIdle[i] = 0;
            try {
                cpuReader = new BufferedReader(new FileReader(path), 8192); // 读BUFFER
                cpuNum = 0;// 初始化 CPU 核数

                // Every line starting with "cpu" counts, both the aggregate "cpu" line and each
                // "cpuN" line, so the sums hold both kinds. On the second pass reading stops once
                // as many cpu lines have been read as in the first pass, so the second sample
                // covers no more cpu lines than the first.
                while ((load = cpuReader.readLine()) != null) {
                    // 第二次采样只读取与第一次相同数量的cpu行
                    if (i != 0 && cpuNum >= firstCPUNum) {
                        break;
                    }

                    //  cpu0 1567927 103946 525217 18333258 2328621,开始过滤
                    if (load.toLowerCase().startsWith("cpu")) {// 前3个字符为“cpu”的行
                        cpuNum++; // CPU核总数累加
                        Matcher matcher = p.matcher(load);// 过滤字符串中，满足前面的筛选条件的字符
                        // index restarts on each line, so index 3 picks each line's fourth number,
                        // the idle field in /proc/stat order (user, nice, system, idle, ...).
                        int index = 0;
                        while (matcher.find()) {
                            try {
                                long k = Long.parseLong(matcher
                                        .group(0).trim());
                                totalJiffies[i] += k; //total cpu time

                                if (index == 3) {   //cpu item 中的第四项空闲时间
                                    totalIdle[i] += k;
                                }
                                index++;
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The 100 ms pause follows the whole first pass, once between the two samples.
                if (i == 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Set only after a first pass without an IOException. If that read fails,
                    // firstCPUNum stays 0 and the second pass stops before its first line, which
                    // leaves totalJiffies[1] at 0 and the result at -1.
                    firstCPUNum = cpuNum;// 为了第二次对比，得到CPU核总数
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (cpuReader != null) {
                    try {
                        cpuReader.close();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }
            }
        }
        // 如果以上两次cpu时间任意为0则为处默认值
        if (totalJiffies[0] > 0 && totalJiffies[1] > 0 && totalJiffies[0] != totalJiffies[1]) {
            // Example: totals 1000 then 1100 and idle 800 then 870 give busy 200 then 230, so
            // 100*30/100 = 30.0. Equal or zero totals skip this step and keep -1, which avoids
            // dividing by zero.
            cpux = 100*((totalJiffies[1] - totalIdle[1]) - (totalJiffies[0] - totalIdle[0])) / ((double) (totalJiffies[1] - totalJiffies[0]));
        }

        // Two decimals in the default locale, e.g. "cpu:30.00"; the overlay appends "%".
        return String.format("cpu:%.2f", cpux);

    }

    // 系统当前可用内存
    public static String getAvailMemory(Context context) {// 获取android当前可用内存大小
        // Fills a MemoryInfo from ActivityManager and returns availMem as a readable size string
        // from Formatter.formatFileSize, ready for display.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // mi.availMem; 当前系统的可用内存
        return Formatter.formatFileSize(context, mi.availMem);// 将获取的内存大小规格化
    }

    // 系统总内存大小（可用+已使用）
    public static String getTotalMemory(Context context) {
        String path = "/proc/meminfo";// 系统内存信息文件
        // Stays 0 if the file cannot be read, so the result is a formatted zero size.
        long total = 0;

        String firstLine;
        String[] fields;
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(  fileReader, 8192);
            firstLine = bufferedReader.readLine();// 读取meminfo第一行，系统总内存大小

            // The first line looks like "MemTotal:   3875432 kB" and splits on runs of whitespace
            // into ["MemTotal:", "3875432", "kB"], so fields[1] is the size in kB.
            fields = firstLine.split("\\s+");
            for (String num : fields) {
                Log.i(firstLine, num + "\t");
            }

            // The long literal 1024l makes the product a long, so totals above 2 GB do not
            // overflow int.
            total = Integer.parseInt(fields[1]) * 1024l;// 获得系统总内存，单位是KB，乘以1024转换为Byte
            bufferedReader.close();

        } catch (IOException e) {
        }
        return Formatter.formatFileSize(context, total);// Byte转换为KB或者MB，内存大小规格化
    }

    /**
     * Parses the single integer in cpu0's scaling_cur_freq and returns 0 when the file is missing
     * or cannot be read; the finally block closes both readers whatever the outcome.
     */
    public static int getCurCPU(){
        BufferedReader bufferedReader = null;
        int cpufreq = 0;// CPU 当前频率
        FileReader fileReader = null ;
        try {
            fileReader = new FileReader(CurPath);
            bufferedReader = new BufferedReader(fileReader);
            cpufreq = Integer.parseInt(bufferedReader.readLine().trim());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return cpufreq;
    }


    /**
     * Same pattern as getCurCPU, reading cpuinfo_max_freq; the service calls it once, at creation.
     */
    public static int getMaxCPU(){
        BufferedReader bufferedReader = null;
        int cpufreq = 0;// CPU 最大频率
        FileReader fileReader = null ;

        try {
            fileReader = new FileReader(MaxPath);
            bufferedReader = new BufferedReader(fileReader);
            cpufreq = Integer.parseInt(bufferedReader.readLine().trim());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return cpufreq;

    }

    /**
     * Same pattern as getCurCPU, reading cpuinfo_min_freq.
     */
    public static int getMinCPU(){
        BufferedReader bufferedReader = null;
        int cpufreq = 0;// CPU 最小频率
        FileReader fileReader = null ;
        try {
            fileReader = new FileReader(MinPath);
            bufferedReader = new BufferedReader(fileReader);
            cpufreq = Integer.parseInt(bufferedReader.readLine().trim());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return cpufreq;

    }

    /**
     * All output lines of cat are joined before parsing, so one value is expected. Returns 0 if
     * the command cannot start or prints no number, e.g. when the file is unreadable.
     */
    public static int getCpuTemp() {

        int cpuTemp = 0;

        Process process = null;
        String Result = "";
        StringBuilder stringBuilder = new StringBuilder();

        try {
            //使用cat命令读取thermal_zone0的温度
            process = Runtime.getRuntime().exec("cat /sys/class/thermal/thermal_zone0/temp");

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            while (true){
                Result = reader.readLine();
                if (Result == null){
                    break;
                } else {
                    Log.d(MainActivity.TAG, "temp = " + Result);
                    stringBuilder.append(Result);
                }
            }

            // The joined text must be one integer, e.g. "45000", which the service divides by 1000
            // for display.
            cpuTemp = Integer.parseInt(stringBuilder.toString().trim());

        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                // Ends the cat process even when reading or parsing failed.
                process.destroy();
            }
        }

        return (cpuTemp);
    }
}
