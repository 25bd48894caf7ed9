/*
 * Reads a channel string out of the installed APK file without unpacking it. getChannel finds the
 * APK through the context and hands it to getChannelFromApk. That method scans the file backward
 * for the 4-byte little-endian BLOCK_ID, reads a little-endian length 8 bytes before it, then
 * reads that many bytes starting 4 bytes after it. Those bytes are parsed as loose JSON or as
 * key=value lines. Every failure path returns "unknown" instead of throwing, and logging goes
 * through a reflective Unity logger with android.util.Log as fallback.
 */
package com.valtavo.game;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class ChannelUtil {
    private static final String TAG = "ChannelUtil";
    private static final String CHANNEL_KEY = "channel";
    /**
     * Compared against every 4-byte window of the file, each read as a little-endian int.
     */
    private static final int BLOCK_ID = 0x71777777; // 渠道信息块ID

    /**
     * Any exception falls through to Log.d, so logging never throws to the caller. That includes a
     * ClassNotFoundException when the Unity classes are absent, or a missing LogDebug method.
     */
    private static void logDebug(String tag, String message) {
        try {
            // 检查是否在Unity环境中
            Class.forName("com.unity3d.player.UnityPlayer");
            // 使用Unity的AndroidLogger类
            Class<?> androidLogger = Class.forName("AndroidLogger");
            if (androidLogger != null) {
                androidLogger.getMethod("LogDebug", String.class, String.class).invoke(null, tag, message);
            } else {
                Log.d(tag, message);
            }
        } catch (Exception e) {
            Log.d(tag, message);
        }
    }

    /**
     * Same reflective routing as logDebug, using LogError and falling back to Log.e.
     */
    private static void logError(String tag, String message) {
        try {
            // 检查是否在Unity环境中
            Class.forName("com.unity3d.player.UnityPlayer");
            // 使用Unity的AndroidLogger类
            Class<?> androidLogger = Class.forName("AndroidLogger");
            if (androidLogger != null) {
                androidLogger.getMethod("LogError", String.class, String.class).invoke(null, tag, message);
            } else {
                Log.e(tag, message);
            }
        } catch (Exception e) {
            Log.e(tag, message);
        }
    }

    public static String getChannel(Context context) {
        try {
            // sourceDir is the path of the installed base APK. getChannelFromApk handles its own
            // errors, so the catch below only sees failures before that call.
            String apkPath = context.getApplicationInfo().sourceDir;
            logDebug(TAG, "APK路径: " + apkPath);
            return getChannelFromApk(new File(apkPath));
        } catch (Exception e) {
            logError(TAG, "获取渠道信息失败: " + e.getMessage());
            e.printStackTrace();
            return "unknown";
        }
    }

    private static String getChannelFromApk(File apkFile) {
        try (RandomAccessFile raf = new RandomAccessFile(apkFile, "r")) {
            long fileLength = raf.length();
            logDebug(TAG, "APK文件大小: " + fileLength);
            
            // Files under 20 bytes are rejected before any search.
            if (fileLength < 20) {
                logError(TAG, "APK文件过小");
                return "unknown";
            }

            // 从文件末尾向前分块搜索渠道块ID
            byte[] buffer = new byte[8192];
            long readPos = 0;
            int readLen = 0;
            boolean found = false;
            int magic = 0;

            // Chunks overlap by 3 bytes so that an id crossing a chunk boundary is still seen.
            while (readPos + 3 < fileLength) {
                readLen = (int) Math.min(fileLength - readPos, buffer.length);
                raf.seek(fileLength - readPos - readLen);
                raf.readFully(buffer, 0, readLen);

                // Starting at readLen - 4 keeps all four bytes inside the chunk. Walking downward
                // finds the occurrence nearest the end of the file first.
                for (int i = readLen - 4; i >= 0; i--) {
                    // 注意：APK文件中的整数是小端序（Little-Endian）
                    magic = (buffer[i] & 0xFF) | 
                           ((buffer[i + 1] & 0xFF) << 8) | 
                           ((buffer[i + 2] & 0xFF) << 16) | 
                           ((buffer[i + 3] & 0xFF) << 24);
                    if (magic == BLOCK_ID) {
                        found = true;
                        // Converts the chunk index to an absolute file offset; from here on
                        // readPos holds that offset instead of a distance from the end.
                        readPos = fileLength - readPos - readLen + i;
                        break;
                    }
                }
                if (found) break;
                // Stepping back by readLen - 3 makes the next chunk end 3 bytes past this chunk's
                // start. With 8192-byte chunks, readPos goes from 0 to 8189.
                readPos += readLen - 3;
            }

            logDebug(TAG, String.format("搜索到的魔数: 0x%08X, 期望魔数: 0x%08X, 位置: %d", magic, BLOCK_ID, found ? readPos : 0L));
            
            if (!found || magic != BLOCK_ID) {
                logError(TAG, "未找到有效的魔数");
                return "unknown";
            }

            // 读取块大小（小端序）
            raf.seek(readPos - 8);
            byte[] sizeBytes = new byte[4];
            raf.readFully(sizeBytes);
            
            // 使用小端序读取
            ByteBuffer sizeBuffer = ByteBuffer.wrap(sizeBytes);
            sizeBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int blockSize = sizeBuffer.getInt();
            
            logDebug(TAG, String.format("块大小(原始字节): %02X %02X %02X %02X", 
                sizeBytes[0], sizeBytes[1], sizeBytes[2], sizeBytes[3]));
            logDebug(TAG, "块大小: " + blockSize);
            
            // Lengths outside 1..10240 are rejected, which also bounds the array allocated below.
            if (blockSize <= 0 || blockSize > 10240) { // 最大块大小限制
                logError(TAG, "无效的块大小: " + blockSize);
                return "unknown";
            }

            // 读取渠道信息
            raf.seek(readPos + 4);
            byte[] channelBytes = new byte[blockSize];
            raf.readFully(channelBytes);
            String channelInfo = new String(channelBytes, StandardCharsets.UTF_8);
            logDebug(TAG, "读取到的内容: " + channelInfo);
            
            // 尝试不同的格式解析
            if (channelInfo.startsWith("{")) {
                // JSON格式
                try {
                    // 简单的JSON解析
                    String[] parts = channelInfo.split("\"");
                    for (int i = 0; i < parts.length - 1; i++) {
                        // A substring match, so any quoted token containing "channel" counts. When
                        // parts[i + 2] is past the end, the exception is caught and parsing falls
                        // through to the key=value form.
                        if (parts[i].contains(CHANNEL_KEY)) {
                            String channel = parts[i + 2];
                            logDebug(TAG, "读取到渠道: " + channel);
                            return channel;
                        }
                    }
                } catch (Exception e) {
                    logError(TAG, "JSON解析失败: " + e.getMessage());
                }
            }

            // 尝试key=value格式
            String[] lines = channelInfo.split("\n");
            for (String line : lines) {
                if (line.startsWith(CHANNEL_KEY + "=")) {
                    String channel = line.substring(CHANNEL_KEY.length() + 1).trim();
                    logDebug(TAG, "读取到渠道: " + channel);
                    return channel;
                }
            }

        } catch (Exception e) {
            logError(TAG, "读取渠道信息失败: " + e.getMessage());
            e.printStackTrace();
        }
        return "unknown";
    }
}
