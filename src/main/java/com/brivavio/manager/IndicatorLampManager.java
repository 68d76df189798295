/*
 * Switches a red and a green indicator lamp by writing fixed text commands to a kernel proc file.
 * redOn and greenOn each pick the on or off command and pass it to write, which reports success as
 * a boolean.
 */
package com.brivavio.manager;

import com.brivavio.utils.BrivavioLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 此管理类为读码灯操作，包括控制红灯和绿灯亮灭。
 */

public class IndicatorLampManager {
    /**
     * 底层设置io的文件路径
     */
    private final static String PROC_PATH = "/proc/gpio_set/rp_gpio_set";

    /**
     * 命令为写给指定io一个值，参数一：为芯片，参数2：为IO标识，参数3：模式，参数四：值，其中值比较特殊，只能赋值为1和0，1代表高电平，0代表低电平
     */
    private final static String RED_ON = "8_a3_1_1";
    private final static String RED_OFF = "8_a3_1_0";
    private final static String GREEN_ON = "5_c0_1_1";
    private final static String GREEN_OFF = "5_c0_1_0";

    /**
     * 红灯亮灭，true为亮，false为灭
     */
    public static boolean redOn(boolean open) {
        if (open) return write(PROC_PATH, RED_ON.getBytes());
        return write(PROC_PATH, RED_OFF.getBytes());
    }

    /**
     * 绿灯亮灭，true为亮，false为灭
     */
    public static boolean greenOn(boolean open) {
        if (open) return write(PROC_PATH, GREEN_ON.getBytes());
        return write(PROC_PATH, GREEN_OFF.getBytes());
    }

    /**
     * 往指定路径的文件写入数据,repath为指定文件路径，datas为字节类型的指令
     */
    private static boolean write(String repath, byte[] datas) {
        boolean isSuccess = false;
        File file = null;
        FileOutputStream fos = null;
        try {
            file = new File(repath);
            // A new stream is opened for each command, so every call writes one command string
            // from the start of the file.
            fos = new FileOutputStream(file);
            fos.write(datas);
            fos.close();
            isSuccess = true;
        } catch (Exception e) {
            // Any failure, such as the proc file missing or not writable, is logged and leaves
            // isSuccess false.
            BrivavioLog.e(e);
        } finally {
            // The close in finally covers the case where write throws before the close inside the
            // try has run.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e1) {
                BrivavioLog.e(e1);
            }
        }
        return isSuccess;
    }
}
