/*
 * Tests RunWithLoader's reflective object creation and static calls in this JVM, and its loading
 * of encrypted classes in a child JVM. runProtected compiles a small class, DES-encrypts its outer
 * class file into a .classs file next to its plaintext inner class, then runs this class's main in
 * a new JVM and returns the output. main prints whether the loader defined the class and what
 * answer("4") returns. The two protected tests differ only in whether LicenseValidation.classs is
 * written.
 */
package com.evvivex.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvivex.license.pojo.License;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RunWithLoader 各项功能的测试
 */
public class RunWithLoaderTest {

    /**
     * The anonymous inner class compiles to a separate Secret$1.class that stays unencrypted, and
     * the static field makes answer("4") return "42".
     */
    private static final String SECRET = "package demo;\n"
            + "public class Secret {\n"
            + "    static String two = \"2\";\n"
            + "    public static String answer(final String digit) {\n"
            + "        return new Object() { public String toString() { return digit + two; } }.toString();\n"
            + "    }\n"
            + "}\n";

    /**
     * One DES key encrypts Secret.classs and also forms the content of the extra .classs files
     * written in runProtected.
     */
    private static final byte[] KEY = "testkey1".getBytes(StandardCharsets.UTF_8);

    /**
     * Static so that a reflective static call can change it and the test can compare the count
     * before and after.
     */
    static int ticks;

    @TempDir
    Path dir;

    /**
     * 供 callStaticMethod 调用的无参静态方法
     */
    public static void tick() {
        ticks++;
    }

    @Test
    void createsObjectsOfNamedClass() {
        RunWithLoader loader = RunWithLoader.getInstance();
        assertInstanceOf(License.class, loader.newInstance("com.evvivex.license.pojo.License", License.class));

        // Two String arguments select the two-argument SimpleEntry constructor, so the result
        // equals a directly built ("k", "v") entry.
        Map.Entry<?, ?> entry = loader.newInstance("java.util.AbstractMap$SimpleEntry", Map.Entry.class, "k", "v");
        assertEquals(new AbstractMap.SimpleEntry<>("k", "v"), entry);

        // With three arguments no constructor matches, and the loader wraps that failure in a
        // RuntimeException whose cause carries the message checked below.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> loader.newInstance("java.util.AbstractMap$SimpleEntry", Map.Entry.class, "k", "v", "w"));
        assertEquals("未查找到构造函数", e.getCause().getMessage());
    }

    @Test
    void callsStaticMethodsOfNamedClass() {
        RunWithLoader loader = RunWithLoader.getInstance();
        // parseInt returns an int, which boxes to the Integer 42 that is compared here.
        assertEquals(42, loader.callStaticMethod("java.lang.Integer", "parseInt", Integer.class,
                new Class<?>[] {String.class}, new Object[] {"42"}));
        // This newInstance overload takes a method name and, unlike callStaticMethod, the argument
        // values before their types.
        assertEquals("7", loader.newInstance("java.lang.String", "valueOf", String.class,
                new Object[] {7}, new Class<?>[] {int.class}));

        int before = ticks;
        // The name-only overload serves no-argument static methods, and the counter shows the call
        // ran exactly once.
        loader.callStaticMethod(RunWithLoaderTest.class.getName(), "tick");
        assertEquals(before + 1, ticks);
    }

    @Test
    void loadsProtectedClassWithItsInnerClasses() throws Exception {
        String out = runProtected(false);
        // The child's last two lines come from main: true because the loader defined the class,
        // then 42.
        assertTrue(out.endsWith("true\n42\n"), out);

        // An unknown class name surfaces as a RuntimeException caused by ClassNotFoundException.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> RunWithLoader.getInstance().newInstance("demo.Missing", Object.class));
        assertInstanceOf(ClassNotFoundException.class, e.getCause());
    }

    @Test
    void modifiedLicenseValidationStopsTheJvm() throws Exception {
        String out = runProtected(true);
        // Writing LicenseValidation.classs makes the child print this message, and main's two
        // result lines do not end the output.
        assertTrue(out.contains("许可验证程序被修改，无法启动项目！"), out);
        assertFalse(out.endsWith("true\n42\n"), out);
    }

    /**
     * 子进程入口：通过加载器创建受保护的类，并调用其静态方法
     */
    public static void main(String[] args) {
        RunWithLoader loader = RunWithLoader.getInstance();
        Object secret = loader.newInstance(args[0], Object.class);
        // Prints true only when the loader itself defined the object's class.
        System.out.println(secret.getClass().getClassLoader() == loader);
        System.out.println(loader.callStaticMethod(args[0], "answer", String.class,
                new Class<?>[] {String.class}, new Object[] {"4"}));
    }

    /**
     * 编译 demo.Secret，加密为 Secret.classs（内部类保持明文），在子 JVM 中通过加载器运行
     */
    private String runProtected(boolean modified) throws Exception {
        Path source = Files.write(dir.resolve("Secret.java"), SECRET.getBytes(StandardCharsets.UTF_8));
        // A zero exit code means compilation succeeded, with class files placed under dir/demo.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.toString()));
        Path plain = dir.resolve("demo/Secret.class");
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
        Files.write(dir.resolve("demo/Secret.classs"), cipher.doFinal(Files.readAllBytes(plain)));
        // With the plaintext outer class gone, demo.Secret can only come from the encrypted copy.
        Files.delete(plain);
        Files.createDirectories(dir.resolve("com/uniapis/doc"));
        // Written in both runs, so the protected tests differ only by the LicenseValidation file.
        Files.write(dir.resolve("com/uniapis/doc/DocumentServiceImp.classs"), KEY);
        if (modified) {
            Files.createDirectories(dir.resolve("com/uniapis/license"));
            Files.write(dir.resolve("com/uniapis/license/LicenseValidation.classs"), KEY);
        }
        File out = dir.resolve("out.txt").toFile();
        // The child uses the same Java home and classpath plus dir, and it merges stderr into
        // out.txt so that failures show in assertion messages.
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path") + File.pathSeparator + dir,
                RunWithLoaderTest.class.getName(), "demo.Secret")
                .redirectErrorStream(true).redirectOutput(out).start().waitFor();
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }
}
