/*
 * Checks GetChannelInfo against crafted files. Each test writes bytes as base.apk in the cache and
 * points the app's sourceDir at it. It expects a trimmed value from a key=value line or from JSON,
 * and "unknown" for anything unreadable.
 */
package com.valtavo.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChannelInfoTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** An APK-like file: filler, then the block's size, 4 spare bytes, the block id and the channel text. */
    private static byte[] apkWithBlock(int size, String payload) {
        byte[] text = payload.getBytes(StandardCharsets.UTF_8);
        // Layout traced: 64 zero bytes, the size at offset 64, zeros at 68, the id at 72 and the
        // text from 76, then 24 trailing zeros, all little-endian.
        return ByteBuffer.allocate(100 + text.length).order(ByteOrder.LITTLE_ENDIAN)
                .position(64).putInt(size).putInt(0).putInt(0x71777777).put(text).array();
    }

    private String channelOf(byte[] apk) throws Exception {
        File file = new File(activity.getCacheDir(), "base.apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(apk);
        }
        activity.getApplicationInfo().sourceDir = file.getPath();
        return activity.GetChannelInfo();
    }

    @Test
    public void channelLineIsRead() throws Exception {
        String payload = "version=2\nchannel= huawei \n";
        // The payload is ASCII, so its char length equals its byte length. In the next check the
        // file is 8266 bytes, so the last 8192 bytes start at offset 74, inside the id at 72 to
        // 75.
        assertEquals("huawei", channelOf(apkWithBlock(payload.length(), payload)));
        // Zeros after the block put the id's bytes across the first 8192-byte chunk read from the end.
        assertEquals("huawei", channelOf(Arrays.copyOf(apkWithBlock(payload.length(), payload), 72 + 8194)));
    }

    @Test
    public void jsonChannelIsRead() throws Exception {
        String payload = "{\"channel\":\"google\",\"sub\":\"a\"}";
        assertEquals("google", channelOf(apkWithBlock(payload.length(), payload)));
    }

    @Test
    public void unreadableApkGivesUnknown() throws Exception {
        // 19 bytes is too short to hold a block and 200 zero bytes hold no id. Sizes 0 and 10241
        // are rejected even with the id and text present.
        assertEquals("unknown", channelOf(new byte[19]));
        assertEquals("unknown", channelOf(new byte[200]));
        assertEquals("unknown", channelOf(apkWithBlock(0, "channel=x")));
        assertEquals("unknown", channelOf(apkWithBlock(10241, "channel=x")));
    }
}
