/*
 * Reads and writes a channel string stored as an ID-value pair inside the APK Signing Block, and
 * computes an MD5 fingerprint of the installed app's signing certificate. The reader and the
 * writer both find the zip end-of-central-directory record and take its central directory offset
 * as the end of the signing block. They then check the "APK Sig Block 42" magic and the two
 * matching size fields before walking the pairs. Writing works on a copy and keeps the block's
 * total size: it shrinks the last, all-zero pair, puts the channel pair in the freed tail, then
 * re-reads the copy to confirm. Multi-byte fields are little-endian, so reads reverse them before
 * ByteBuffer's big-endian getters decode them.
 */
package com.sollarix.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

public class SignUtils {

    /**
     * Zip end-of-central-directory signature as an int, compared with the 4 bytes read there after
     * byte reversal.
     */
    private static final int CENTRAL_DIRECTORY_END_SIGN = 0x06054b50;
    /**
     * The 16 bytes that end an APK Signing Block, compared as UTF-8 text read without reversal.
     */
    private static final String SIGNATURE_MAGIC_NUMBER = "APK Sig Block 42";
    /**
     * ID of the pair holding the channel; the reader, checkKeyValues and buildKeyValue all use it,
     * so a channel is found only if it was written with this same ID.
     */
    private static final int CHANNEL_KV_ID = 0x00010101;

    /**
     * Returns the channel string from the installed APK at sourceDir, or null when the first five
     * pairs hold no channel ID or the walk reaches the block's trailing size field first; throws
     * when the end record, magic or size fields do not match.
     */
    public static String getSignatureInfo(Context context) throws Exception {
        String apkPath = context.getApplicationInfo().sourceDir;

        ZipFile zipFile = new ZipFile(apkPath);
        int commentLength = 0;
        String comment = zipFile.getComment();
        if (!TextUtils.isEmpty(comment)) {
            // Byte length of the comment in the platform charset; the end record sits 22 plus this
            // many bytes before the file end.
            commentLength = comment.getBytes().length;
        }
        zipFile.close();
        File signApkFile = new File(apkPath);

        // The end-of-central-directory record is 22 bytes plus the zip comment, so its 4-byte
        // signature starts 22 + commentLength bytes before the end of the file.
        int sign = ByteBuffer.wrap(readReversedData(signApkFile, signApkFile.length() - 22 - commentLength, 4)).getInt();
        if (sign != CENTRAL_DIRECTORY_END_SIGN) {
            throw new Exception("zip中央目录结束标记错误!");
        }

        // 读取签名数据块在文件中的结尾偏移量
        long signBlockEnd = ByteBuffer.wrap(readReversedData(signApkFile, signApkFile.length() - 22 - commentLength + 16, 4)).getInt();
        // The block's last 16 bytes are the magic, so they end right where the central directory
        // starts.
        byte[] magicNumberData = readDataByOffset(signApkFile, signBlockEnd - 16, 16);
        String magicNumber = new String(magicNumberData, StandardCharsets.UTF_8);
        if (!TextUtils.equals(magicNumber, SIGNATURE_MAGIC_NUMBER)) {
            throw new Exception("非V2签名版本，无参数写入!");
        }

        //读取签名数据块整体大小
        long bytes = ByteBuffer.wrap(readReversedData(signApkFile, signBlockEnd - 24, 8)).getLong();

        //起始偏移量
        long startOffset = signBlockEnd - 24 - bytes + 16;

        // With signBlockEnd 1000 and a size of 200 the start is 1000 - 24 - 200 + 16 = 792; the
        // size excludes its own 8 bytes, so 792 + 8 + 200 = 1000, and an equal copy of the size
        // must sit at 792.
        long spaceSize = ByteBuffer.wrap(readReversedData(signApkFile, startOffset, 8)).getLong();
        if (bytes != spaceSize) {
            throw new Exception("签名块大小不一致, 读取信息错误!");
        }

        //提前这里面的key-values键值对的偏移量
        long keyValueOffset = startOffset + 8;
        //最多遍历5个键值对。如果没有找到，则返回null
        for (int i = 0; i < 5; i++) {
            long keyValueMsgLength = ByteBuffer.wrap(readReversedData(signApkFile, keyValueOffset, 8)).getLong();
            // Each pair is an 8-byte length, a 4-byte ID, then length - 4 value bytes; the length
            // counts the ID and value but not itself.
            keyValueOffset += 8;
            int id = ByteBuffer.wrap(readReversedData(signApkFile, keyValueOffset, 4)).getInt();

            if (id == CHANNEL_KV_ID) {
                byte[] channelValue = readDataByOffset(signApkFile, keyValueOffset + 4, (int) (keyValueMsgLength - 4));
                return new String(channelValue, StandardCharsets.UTF_8);
            } else {
                ///跳过当前键值对
                keyValueOffset += keyValueMsgLength;
                // signBlockEnd - 24 is where the trailing size field begins, so reaching it means
                // no pairs remain.
                if (keyValueOffset >= signBlockEnd - 24) {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Opens a fresh stream on each call, skips to offset and reads into a new buffer of exactly
     * length bytes.
     */
    private static byte[] readDataByOffset(File file, long offset, int length) throws Exception {
        InputStream inputStream = new FileInputStream(file);
        inputStream.skip(offset);
        byte[] buffer = new byte[length];
        inputStream.read(buffer, 0, length);
        inputStream.close();
        return buffer;
    }

    /**
     * 读取offset 偏移，长度为 length 的 byte，并翻转字节顺序
     *
     * @param file
     * @param offset
     * @param length
     * @return
     * @throws Exception
     */
    private static byte[] readReversedData(File file, long offset, int length) throws Exception {
        // Reversal turns little-endian file bytes into big-endian order; file bytes 50 4b 05 06
        // become 06 05 4b 50 and read as 0x06054b50.
        byte[] buffer = readDataByOffset(file, offset, length);
        reverseByteArray(buffer);
        return buffer;
    }

    /**
     * Swaps bytes from both ends inward in place; with an odd length the middle byte stays put.
     */
    private static void reverseByteArray(byte[] data) {
        int length = data.length;
        for (int a = 0; a < length / 2; a++) {
            int k = data[a];
            data[a] = data[length - 1 - a];
            data[length - 1 - a] = (byte) k;
        }
    }

    /**
     * 组装APK签名块数据--V2
     */
    public static void assembleByChannel(File apkFile, String channelInfo, String outPath) throws Exception {
        // 1、校验zip中央目录结束标记
        // As in getSignatureInfo, the record starts 22 bytes plus the zip comment before the end.
        ZipFile zipFile = new ZipFile(apkFile);
        // Writes channelInfo into a copy of apkFile at outPath without changing apkFile; throws on
        // a bad end record, magic or size, when a channel pair already exists, or when the last
        // pair holds any nonzero byte.
        String comment = zipFile.getComment();
        zipFile.close();
        // Here length excludes the comment, so length - 22 is the same end record offset that
        // getSignatureInfo computes.
        long length = apkFile.length() - (TextUtils.isEmpty(comment) ? 0 : comment.getBytes().length);
        int sign = ByteBuffer.wrap(readReversedData(apkFile, length - 22, 4)).getInt();
        if (sign != CENTRAL_DIRECTORY_END_SIGN) {
            throw new Exception("zip中央目录结束标记错误!");
        }

        // 2、读取中央目录起始偏移量，即签名块结尾
        //签名头：APK 签名块的结尾部分包含一个大小和一个魔术数
        //通过魔术数判断当前APK是否为V2签名
        int signBlockEnd = ByteBuffer.wrap(readReversedData(apkFile, length - 22 + 16, 4)).getInt();
        byte[] magicNumberData = readDataByOffset(apkFile, signBlockEnd - 16, 16);
        String magicNumber = new String(magicNumberData, StandardCharsets.UTF_8);
        if (!magicNumber.equals(SIGNATURE_MAGIC_NUMBER)) {
            throw new Exception("非V2签名版本，无法写入参数!");
        }

        // 3、找到size字段，确定签名块的大小
        long bytes = ByteBuffer.wrap(readReversedData(apkFile, signBlockEnd - 24, 8)).getLong();
        //V2签名块起始偏移量
        long offset = signBlockEnd - 24 - bytes + 16;

        //校验签名块头尾的size字段是否一致
        long spaceSize = ByteBuffer.wrap(readReversedData(apkFile, offset, 8)).getLong();
        if (bytes != spaceSize) {
            throw new Exception("签名块大小不一致, 读取信息错误!");
        }

        //获取最后一个键值对的偏移量
        long keyValueOffset = checkKeyValues(apkFile, offset, signBlockEnd - 24);

        // checkKeyValues returns 0 to mean it met a pair with the channel ID.
        if (keyValueOffset == 0) {
            throw new Exception("当前APK中已经有渠道信息, 不得重复插入!");
        }
        // The channel pair is carved out of the last pair's value, so that value must be all zero
        // for nothing to be lost.
        if (!checkIfSingleKvEmpty(apkFile, keyValueOffset)) {
            throw new Exception("最后一个KV不为空, 需要扩展签名块的大小......");
        }

        // 4、复制出目标APK
        File target = new File(outPath);
        // Files.copy without options fails when the target exists, so any earlier output is
        // removed first.
        if (target.exists()) {
            target.delete();
        }
        copyFile(apkFile, target);

        //写入渠道信息
        insertChannelInfo(channelInfo, target, keyValueOffset, signBlockEnd - 24);

        //插入完成之后进行二次去读验证
        if (checkKeyValues(target, offset, signBlockEnd - 24) != 0) {
            // A nonzero result means walking the copy's length fields never reached the channel
            // ID.
            throw new Exception("渠道信息写入验证失败!");
        }
    }


    /**
     * 检查键值对数据，如果包含渠道信息ID则返回0，否则返回最后一个键值对的偏移量。
     *
     * @param apkFile         待检查的apk文件
     * @param keyValueOffset  签名块起始偏移量(size字段)
     * @param keyValueDataEnd 键值对字段结束偏移量(包含size字段在内的偏移量)
     * @throws Exception
     */
    public static long checkKeyValues(File apkFile, long keyValueOffset, long keyValueDataEnd) throws Exception {
        // Skips the leading 8-byte size field to reach the first pair; there is no pair limit, the
        // walk ends only on the channel ID or on passing keyValueDataEnd.
        keyValueOffset += 8;
        while (true) {
            long keyValueMsgLength = ByteBuffer.wrap(readReversedData(apkFile, keyValueOffset, 8)).getLong();
            keyValueOffset += 8;
            int id = ByteBuffer.wrap(readReversedData(apkFile, keyValueOffset, 4)).getInt();

            if (id == CHANNEL_KV_ID) {
                byte[] channelValue = readDataByOffset(apkFile, keyValueOffset + 4, (int) (keyValueMsgLength - 4));
                String channelString = new String(channelValue, StandardCharsets.UTF_8);
                // The found value is only logged; callers just get 0.
                SDKLogger.d("SignUtils", "****************channelString*******************" + channelString);
                return 0;
            } else {
                ///跳过当前键值对
                keyValueOffset = keyValueOffset + keyValueMsgLength;
                if (keyValueOffset >= keyValueDataEnd) {
                    // Backs out the skip and the length field to give the last pair's start: a
                    // pair at 900 with length 68 moves the offset to 908, then 976, and with
                    // keyValueDataEnd 976 this returns 976 - 68 - 8 = 900.
                    return keyValueOffset - keyValueMsgLength - 8;
                }
            }
        }
    }


    /**
     * 检查最后一个键值对数据是否是空的: 不含数据。
     *
     * @param apkFile 待检查的apk文件
     * @param offset  键值对数偏移量
     * @throws Exception
     */
    public static boolean checkIfSingleKvEmpty(File apkFile, long offset) throws Exception {
        // offset must be a pair start, such as the one checkKeyValues returns.
        long keyValueMsgLength = ByteBuffer.wrap(readReversedData(apkFile, offset, 8)).getLong();
        // The value begins 12 bytes in, after the 8-byte length and the 4-byte ID.
        byte[] channelValue = readDataByOffset(apkFile, offset + 12, (int) (keyValueMsgLength - 4));
        boolean isValueEmpty = true;
        for (byte channelValueItem : channelValue) {
            if (channelValueItem != 0) {
                isValueEmpty = false;
                break;
            }
        }
        // A pair with length 4 has no value bytes and also counts as empty.
        return isValueEmpty;
    }

    /**
     * 目标APK插入渠道信息
     */
    public static void insertChannelInfo(String channel, File target, long keyValueOffset, long signDataEnd) throws Exception {
        //插入字节流
        byte[] channelByInsert = buildKeyValue(CHANNEL_KV_ID, channel.getBytes());

        //获取最后一个键值对的键值对长度,高低位字节翻转, 并与待插入字节数组长度相减
        long lastKeyValueLength = ByteBuffer.wrap(readReversedData(target, keyValueOffset, 8)).getLong();
        // The last pair gives up channelByInsert.length bytes of its value; a length of 2000 with
        // channel "abc" (8 + 4 + 3 = 15 bytes) leaves 1985, and the result must stay at least 4
        // for the pair to keep its ID.
        long lengthAfterInsertChannel = lastKeyValueLength - channelByInsert.length;
        // The shrunk pair now ends at signDataEnd - channelByInsert.length, exactly where the
        // channel pair goes, so the chain of lengths still ends at signDataEnd and the size fields
        // and central directory offset stay valid.
        byte[] lastKVLengthData = toLittleEndianBytes(lengthAfterInsertChannel, 8);

        //目标文件覆盖写入最后一个键值对的size信息
        insertOrOverrideBytes(target.getAbsolutePath(), keyValueOffset, lastKVLengthData, true);

        //在签名块键值对末尾覆盖写入渠道键值对
        insertOrOverrideBytes(target.getAbsolutePath(), signDataEnd - channelByInsert.length,
                channelByInsert, true);
    }

    /**
     * 构造键值对
     *
     * @param id    msg的ID，是4字节大小
     * @param value msg的value byte数组
     * @return
     */
    public static byte[] buildKeyValue(int id, byte[] value) {
        // The length field is value.length + 4 because it counts the ID; 3 value bytes give length
        // 7 in a 15-byte array.
        byte[] resolvedId = toLittleEndianBytes(id, 4);
        byte[] length = toLittleEndianBytes(value.length + 4, 8);

        byte[] newByte = new byte[value.length + 8 + 4];
        System.arraycopy(length, 0, newByte, 0, 8);
        System.arraycopy(resolvedId, 0, newByte, 8, 4);
        System.arraycopy(value, 0, newByte, 12, value.length);

        return newByte;
    }

    /**
     * 将长整型数据按照长度转换为小端序byte数组
     *
     * @param size 长整型数据
     * @param num  字节数组的长度
     * @return
     */
    public static byte[] toLittleEndianBytes(long size, int num) {
        // Fills the buffer most significant byte first, then reverses it; 0x0102 with num 4
        // becomes 00 00 01 02, then 02 01 00 00; bytes beyond num are dropped.
        byte[] buffer = new byte[num];
        for (int a = num - 1; a >= 0; a--) {
            buffer[a] = (byte) (size % 256);
            size = size / 256;
        }
        reverseByteArray(buffer);
        return buffer;
    }

    /**
     * 将data插入到distFile中。
     *
     * @param distFile
     * @param fromPosition 插入位置
     * @param data         待插入的数据
     * @param isOverride   是覆盖还是插入，true表示覆盖，false表示插入
     * @throws IOException
     */
    public static void insertOrOverrideBytes(String distFile, long fromPosition, byte[] data,
                                             boolean isOverride) throws IOException {
        //创建备份文件
        String backupPath;
        // "_tmp" goes before the last dot, so "out.apk" becomes "out_tmp.apk"; with no dot it is
        // appended.
        int idx = distFile.lastIndexOf(".");
        if (idx == -1) {
            backupPath = distFile + "_tmp";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(distFile.substring(0, idx)).append("_tmp").append(distFile.substring(idx));
            backupPath = sb.toString();
        }
        File backup = new File(backupPath);
        if (backup.exists()) {
            backup.delete();
        }
        backup.createNewFile();

        // Copies the tail after the target range to the backup, writes data at fromPosition, then
        // writes the tail back after it; override mode keeps the file length, insert mode grows it
        // by data.length.
        RandomAccessFile originRaf = new RandomAccessFile(distFile, "rw");
        FileOutputStream bfos = new FileOutputStream(backup);
        // FileOutputStream writes go straight to the file, so this stream later reads back
        // everything written through bfos.
        FileInputStream bfis = new FileInputStream(backup);

        //将覆盖位置后面的数据拷贝到备份文件中
        originRaf.seek(isOverride ? (fromPosition + data.length) : fromPosition);
        byte[] part = new byte[4096];
        int len = 0;
        while ((len = originRaf.read(part)) > 0) {
            bfos.write(part, 0, len);
        }
        //继续写入覆盖数据
        originRaf.seek(fromPosition);
        originRaf.write(data);


        //把备份文件数据再写入到原文件中
        while ((len = bfis.read(part)) > 0) {
            originRaf.write(part, 0, len);
        }

        bfis.close();
        bfos.close();
        originRaf.close();

        //删除备份文件
        backup.delete();
    }

    /**
     * From API 26, Files.copy refuses an existing target; below that, a stream copy overwrites it.
     */
    public static void copyFile(File src, File target) throws Exception {
        if (!src.exists()) {
            throw new Exception("copy file error: 源文件不存在!");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Files.copy(src.toPath(), target.toPath());
        } else {
            FileInputStream inputStream = new FileInputStream(src);
            FileOutputStream outputStream = new FileOutputStream(target);
            byte[] part = new byte[4096];
            int len = 0;
            while ((len = inputStream.read(part)) > 0) {
                outputStream.write(part, 0, len);
            }
            inputStream.close();
            outputStream.close();
        }
    }

    /**
     * Cached fingerprint; empty means not computed yet, so a failed lookup is retried on the next
     * call.
     */
    private static String keyMD5 = "";

    /**
     * Returns the lowercase hex MD5 of the running app's first signing certificate, or "" when
     * there are no signatures or the lookup throws before caching.
     */
    public static String getPackageSign(Context context) {
        if (!TextUtils.isEmpty(keyMD5)) {
            return keyMD5;
        }
        PackageManager pm = context.getPackageManager();
        String packageName = context.getApplicationContext().getPackageName();
        try {
            Signature[] signatures;
            if (Build.VERSION.SDK_INT > 28) {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = packageInfo.signingInfo;
                signatures = signingInfo.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            //以下代码会根据项目中的不同签名打印出不同的MD5
            SDKLogger.d("SignUtils","keystore PublicKey: "+parsePublicKey(signatures[0].toByteArray()));
            // The hash covers the whole encoded certificate, not just the public key.
            keyMD5 = getFingerPrint(signatures[0].toByteArray(), "MD5");
            SDKLogger.d("SignUtils","keystore MD5: "+keyMD5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyMD5;
    }

    /**
     * Hashes cert with the named MessageDigest algorithm and hex-encodes it at two digits per
     * byte; MD5's 16 bytes give 32 characters.
     */
    private static String getFingerPrint(byte[] cert, String type) throws NoSuchAlgorithmException {
        int ref = 0xff;
        MessageDigest md = MessageDigest.getInstance(type);
        md.reset();
        md.update(cert);
        byte[] publicKey = md.digest();

        StringBuilder hexString = new StringBuilder();
        for (byte aPublicKey : publicKey) {
            // Masking with 0xff stops sign extension, so byte -1 becomes "ff" rather than
            // "ffffffff"; single digits get a leading 0, so 5 becomes "05".
            String appendString = Integer.toHexString(ref & aPublicKey);
            if (Integer.toHexString(ref & aPublicKey).length() == 1) {
                hexString.append("0").append(Integer.toHexString(ref & aPublicKey));
            } else {
                hexString.append(appendString);
            }
        }
        return hexString.toString();
    }

    /**
     * Returns the text between "modulus" and "publicexponent" in the key's string form, after
     * whitespace and commas are removed and letters lowercased.
     */
    private static String parsePublicKey(byte[] cert) {
        String publicKey = "";
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bais = new ByteArrayInputStream(cert);
            X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(bais);
            String keyStr = x509Cert.getPublicKey().toString();

            keyStr = subString(keyStr);
            keyStr = keyStr.replace(",", "");
            keyStr = keyStr.toLowerCase();
            int modulusIndex = keyStr.indexOf("modulus");
            int exponentIndex = keyStr.indexOf("publicexponent");
            // The + 8 skips the 7 letters of "modulus" and the one character after them.
            publicKey = keyStr.substring(modulusIndex + 8, exponentIndex);

        } catch (CertificateException | RuntimeException e) {
            // A non-RSA key has no modulus or exponent to cut out, so its text stays empty.
            e.printStackTrace();
        }

        return publicKey;
    }

    /**
     * The pattern matches runs of whitespace and also empty strings, so replaceAll removes all
     * whitespace and leaves other characters.
     */
    public static String subString(String str) {
        Pattern p = Pattern.compile("\\s*|\t|\r|\n");
        Matcher m = p.matcher(str);
        return m.replaceAll("");
    }

}
