/*
 * Robolectric tests for SignUtils' channel handling. signedApk builds a minimal APK with a signing
 * block, assembleByChannel writes a channel into a copy of it, and getSignatureInfo reads the
 * channel back from whatever file the application's sourceDir names. A further test feeds a
 * certificate through the shadow PackageManager to getPackageSign. The last test checks that init
 * turns the channel into SollaRix's channel id.
 */
package com.sollarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.sollarix.GameFixture;
import com.sollarix.psdk.SollaRix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A zip whose central directory is preceded by a v2 signing block holding a signature pair
     * and an all-zero padding pair, as a signed APK has.
     */
    public static byte[] signedApk(boolean withBlock) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // No archive comment is written here, so the end-of-central-directory record is exactly
        // the last 22 bytes, which the offsets below rely on.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write("dex".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        byte[] z = zip.toByteArray();
        if (!withBlock) {
            return z;
        }
        ByteBuffer eocd = ByteBuffer.wrap(z).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 16 of that record holds where the central directory starts.
        int cd = eocd.getInt(z.length - 22 + 16);
        // The first pair is an 8-byte length, a 4-byte id and a 4-byte value, 16 bytes in all; the
        // padding pair is 8 + 4 + 64 = 76; together they make 92.
        int pairs = (8 + 4 + 4) + (8 + 4 + 64);
        // 124 bytes in all: leading size 8, pairs 92, trailing size 8, magic 16. Both size fields
        // hold 116, which is the total less the leading field.
        ByteBuffer block = ByteBuffer.allocate(8 + pairs + 8 + 16).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(pairs + 24).putLong(8).putInt(0x7109871a).putInt(0x51515151);
        block.putLong(68).putInt(0x42726577).put(new byte[64]);
        block.putLong(pairs + 24).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer apk = ByteBuffer.allocate(z.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // The block goes between the entries and the central directory, so every central directory
        // byte moves 124 bytes later.
        apk.put(z, 0, cd).put(block.array()).put(z, cd, z.length - cd);
        // The record's central directory offset is patched to match. Without this, readers would
        // look for the directory inside the block.
        apk.putInt(apk.capacity() - 22 + 16, cd + block.capacity());
        return apk.array();
    }

    private File write(String name, byte[] bytes) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Sets sourceDir on the one shared application and returns that same object, so each call
     * redirects every later read, including reads through contexts returned earlier.
     */
    private static Context installedFrom(File apk) {
        Context context = RuntimeEnvironment.getApplication();
        context.getApplicationInfo().sourceDir = apk.getAbsolutePath();
        return context;
    }

    /** Adds a zip comment to an archive that has none. */
    private static byte[] withComment(byte[] apk, String comment) {
        byte[] text = comment.getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(apk.length + text.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put(apk).put(text);
        // Valid only for an archive without a comment, where the comment length field is the last
        // two bytes; "built by ci" writes 11 there.
        out.putShort(apk.length - 2, (short) text.length);
        return out.array();
    }

    @Test
    public void assembledChannelIsReadBackAlsoWithAZipCommentAndCannotBeWrittenTwice() throws Exception {
        File apk = write("game.apk", signedApk(true));
        File out = new File(tmp.getRoot(), "1234.apk");
        SignUtils.assembleByChannel(apk, "1234", out.getAbsolutePath());

        assertEquals("1234", SignUtils.getSignatureInfo(installedFrom(out)));
        // The channel must still be found when the archive ends in a comment, so the end record is
        // no longer at a fixed distance from the end.
        File commented = write("commented.apk", withComment(Files.readAllBytes(out.toPath()), "built by ci"));
        assertEquals("1234", SignUtils.getSignatureInfo(installedFrom(commented)));
        File fromCommented = new File(tmp.getRoot(), "9.apk");
        // Assembling from an input that already carries a comment must also work.
        SignUtils.assembleByChannel(write("c.apk", withComment(signedApk(true), "ci")), "9", fromCommented.getAbsolutePath());
        assertEquals("9", SignUtils.getSignatureInfo(installedFrom(fromCommented)));

        // A second insertion into an APK that already has a channel must throw; the exact message
        // is asserted.
        Exception twice = assertThrows(Exception.class,
                () -> SignUtils.assembleByChannel(out, "5678", new File(tmp.getRoot(), "again.apk").getAbsolutePath()));
        assertEquals("当前APK中已经有渠道信息, 不得重复插入!", twice.getMessage());
    }

    @Test
    public void apkWithoutSigningBlockIsRefusedAndOneWithoutChannelReadsNull() throws Exception {
        File plain = write("plain.apk", signedApk(false));
        Exception refused = assertThrows(Exception.class,
                () -> SignUtils.assembleByChannel(plain, "1", new File(tmp.getRoot(), "out.apk").getAbsolutePath()));
        assertEquals("非V2签名版本，无法写入参数!", refused.getMessage());

        // A signing block without a channel entry reads as null, not as an error.
        assertNull(SignUtils.getSignatureInfo(installedFrom(write("signed.apk", signedApk(true)))));
    }

    @Test
    public void anEcSignedPackageIsStillFingerprinted() {
        byte[] ecCert = Base64.getDecoder().decode("MIIBMDCB16ADAgECAgglp4aYXVZcKjAKBggqhkjOPQQDAjAMMQowCAYDVQQDEwFhMCAXDTI2MTIxNDIyNTE0NloYDzIxMjYxMTIwMjI1MTQ2WjAMMQowCAYDVQQDEwFhMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEHdlIjbEAU6tVznflLiXNw16NNQAdAxY8h1cnQX0gnKdU24LFK5Mi+7lGLMIEBXEy4oujOEmtIxgpojapTXp1DqMhMB8wHQYDVR0OBBYEFKj7y6/lx8fw06shzjKsOFOZbfgtMAoGCCqGSM49BAMCA0gAMEUCIHul0U2w/G+0uNsxbUWlTSQHSjG0kk1htUzazYJTOBR6AiEAnPpKAyOF0Nt5ec6AR9hMKCdaAYfUd4XQxi6QtnA/zBY=");
        Context context = RuntimeEnvironment.getApplication();
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[]{new Signature(ecCert)});
        // The package info's signingInfo is replaced so that getPackageSign reads this
        // certificate. The expected value is a fixed 32-character hex string.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signingInfo;
        assertEquals("66d847058f23bdea67444b3016884b1d", SignUtils.getPackageSign(context));
    }

    @Test
    public void funImplTakesTheChannelIdFromTheInstalledApk() throws Exception {
        File apk = write("game.apk", signedApk(true));
        File out = new File(tmp.getRoot(), "77.apk");
        SignUtils.assembleByChannel(apk, "77", out.getAbsolutePath());
        GameFixture game = new GameFixture();
        // sourceDir must point at the assembled APK before init runs for the channel id 77 to be
        // picked up.
        installedFrom(out);
        game.init();
        assertEquals(77, SollaRix.getInstance().getChannelId());
        game.stop();
    }
}
