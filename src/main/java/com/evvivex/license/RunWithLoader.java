/*
 * Loads classes by name for reflective use. findClass first asks the current thread's context
 * class loader, and only when that fails reads a ".classs" resource, decrypts it with DES and
 * defines the class here, caching the result. Before each decryption it hashes a fixed resource
 * with MD5 and stops the JVM if the digest differs from a stored value. The DES key bytes are read
 * once from another fixed resource and then reused. The newInstance and callStaticMethod helpers
 * all resolve their class through findClass, then build an object or call a static method, and
 * wrap any failure in a RuntimeException.
 */
package com.evvivex.license;

import com.evvivex.logger.Ulog;
import com.evvivex.utils.CodecUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 类加载器：先从上下文类加载器加载，找不到时读取加密的 .classs 文件，用 DES 解密后定义类。
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class RunWithLoader extends ClassLoader {

    private static Logger logger = LogManager.getLogger();

    // Single shared instance, created at class initialization with that thread's context loader as
    // parent; the constructor is package-private, so other callers go through getInstance.
    private static RunWithLoader loader = new RunWithLoader(Thread.currentThread().getContextClassLoader());

    // Classes this loader defined itself, keyed by binary name, including the numbered $1, $2
    // classes defined next to them; classes found through the context loader are never stored
    // here.
    private Map<String, Class<?>> classes = new HashMap<>();
    // Empty until the first encrypted load fills it; after that every later class is decrypted
    // with the same bytes.
    private byte[] rawKeyData = new byte[0];
    public static final String OS_NAME = System.getProperty("os.name");

    // Expected MD5 hex digest, compared in loadClassBytesEncrypt against the hash of a fixed
    // resource; despite the name it is a String and plays no part in serialization.
    private static final String serialVersionUID = "bfdb3a5142e9587b0952eeb273cbe36c";

    RunWithLoader(ClassLoader parent) {
        super(parent);
    }

    public static RunWithLoader getInstance() {
        return loader;
    }

    /**
     * 执行有参构造方法或无参构造方法
     *
     * @param name
     * @param requiredType
     * @param initargs
     * @param <T>
     * @return
     */
    public <T> T newInstance(String name, Class<T> requiredType, Object... initargs) {
        Ulog.info("进入newInstance方法，初始化" + name + "类");
        try {
            // getDeclaredConstructors also returns non-public constructors, in no guaranteed
            // order.
            Constructor<?>[] cs = findClass(name).getDeclaredConstructors();
            Ulog.info("得到构造方法列表=" + cs.length);
            for (Constructor<?> constructor : cs) {
                Ulog.info("构造方法存在，使用构造方法初始化类对象");
                Ulog.info("构造方法参数个数为[" + constructor.getParameterCount()
                        + "],请求参数个数为[" + initargs.length + "]");
                // The first constructor whose parameter count equals initargs.length wins, with no
                // check of argument types. Only the no-argument path calls setAccessible, so a
                // non-public constructor that takes arguments is invoked as is.
                if (constructor.getParameterCount() <= 0 && initargs.length <= 0) {
                    Ulog.info("使用无参构造方法初始化");
                    constructor.setAccessible(true);
                    return (T) constructor.newInstance();
                } else {
                    if (constructor.getParameterCount() == initargs.length) {
                        Ulog.info("使用有参构造方法初始化，参数个数为["
                                + constructor.getParameterCount() + "]");
                        return (T) constructor.newInstance(initargs);
                    }
                }
            }
            // Reached only when no constructor matches the argument count; the catch below wraps
            // this exception again.
            throw new RuntimeException(URLDecoder.decode("%E6%9C%AA%E6%9F%A5%E6%89%BE%E5%88%B0%E6%9E%84%E9%80%A0%E5%87%BD%E6%95%B0", "UTF-8"));
        } catch (Exception e) {
            // Logs the cause, the class name and the arguments before rethrowing, so a failed
            // lookup still shows what was requested.
            Ulog.error(e);
            Ulog.error(name);
            Ulog.error(Arrays.asList(initargs).toString());
            throw new RuntimeException(e);
        }
    }

    /**
     * 调用有参静态方法
     *
     * @param name
     * @param method
     * @param requiredType
     * @param parameterArgs
     * @param parameterTypes
     * @param <T>
     * @return
     */
    public <T> T newInstance(String name, String method, Class<T> requiredType,
                             Object[] parameterArgs, Class<?>[] parameterTypes) {
        try {
            // getMethod finds only public methods, inherited ones included; invoking with a null
            // target works only for static methods.
            Method targetMethod = findClass(name).getMethod(method, parameterTypes);
            return (T) targetMethod.invoke(null, parameterArgs);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * 调用无参静态方法
     *
     * @param name
     * @param method
     */
    public void callStaticMethod(String name, String method) {
        try {
            // Finds a public method with no parameters; it must be static because it is invoked
            // with a null target.
            Method targetMethod = findClass(name).getMethod(method);
            targetMethod.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * 调用有参静态方法
     *
     * @param name
     * @param method
     * @param returnType
     * @param parameterTypes
     * @param parameterArgs
     * @param <T>
     * @return
     */
    public <T> T callStaticMethod(String name, String method, Class<T> returnType,
                                  Class<?>[] parameterTypes, Object[] parameterArgs) {
        try {
            Method targetMethod = findClass(name).getMethod(method, parameterTypes);
            return (T) targetMethod.invoke(null, parameterArgs);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {

        // Checking the cache first stops a decrypted class from being defined twice, which
        // defineClass would reject with a LinkageError.
        if (classes.containsKey(name)) {

            return classes.get(name);
        }
        try {
            // Delegates to the current thread's context loader rather than to the parent passed to
            // the constructor.
            return Thread.currentThread().getContextClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            return findClassEncrypt(name);
        }
    }

    // Synchronized and re-checks the cache, so two threads missing the same class cannot both
    // define it.
    private synchronized Class<?> findClassEncrypt(String name) throws ClassNotFoundException {
        if (classes.containsKey(name)) {

            return classes.get(name);
        }
        byte[] classBytes = null;
        try {
            classBytes = loadClassBytesEncrypt(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null or empty bytes come from a missing resource, a failed read, or a failed decryption,
        // since decrypt returns an empty array on error.
        if (classBytes == null || classBytes.length == 0) {

            throw new ClassNotFoundException(name);
        }

        Class<?> cl = defineClass(name, classBytes, 0, classBytes.length);
        if (cl == null) {

            throw new ClassNotFoundException(name);
        }

        // Numbered inner classes are defined before the outer class is cached.
        loadInnerClasses(name);

        classes.put(name, cl);
        return cl;
    }

    // Loads Name$1.class, Name$2.class and so on from plain, unencrypted resources, stopping at
    // the first one that is missing. If $2 is absent, $3 is never tried, and named inner classes
    // such as Name$Inner are not loaded here.
    private void loadInnerClasses(String name) {
        String realName = name + "$";
        String cname = "/" + name.replace('.', '/') + "$";
        int i = 1;
        while (true) {
            String loadName = cname + i + ".class";
            byte[] classBytes = loadClassBytes(loadName);
            if (classBytes == null || classBytes.length == 0) {
                break;
            }
            Class<?> cl = defineClass(realName + i, classBytes, 0, classBytes.length);
            classes.put(realName + i, cl);
            i++;
        }
    }

    private byte[] loadClassBytesEncrypt(String name) throws IOException {
        // For example, com.a.B maps to the resource /com/a/B.classs.
        String cname = "/" + name.replace('.', '/') + ".classs";

        // The integrity check runs on every encrypted load, not just the first. An exception here
        // is only printed, and loading continues.
        try (InputStream is = getClass().getResourceAsStream(URLDecoder.decode("%2Fcom%2Funiapis%2Flicense%2FLicenseValidation.classs", "utf-8"))) {
            String md5 = CodecUtils.md5(is);
            if (!serialVersionUID.equals(md5)) {
                logger.error(URLDecoder.decode("%E8%AE%B8%E5%8F%AF%E9%AA%8C%E8%AF%81%E7%A8%8B%E5%BA%8F%E8%A2%AB%E4%BF%AE%E6%94%B9%EF%BC%8C%E6%97%A0%E6%B3%95%E5%90%AF%E5%8A%A8%E9%A1%B9%E7%9B%AE%EF%BC%81", "UTF-8"));
                Runtime.getRuntime().halt(0);
                System.exit(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If reading the key fails, rawKeyData stays empty and the read is tried again on the next
        // call.
        if (rawKeyData.length == 0) {
            // 密钥只读取一次
            try (InputStream fReader = getClass().getResourceAsStream(URLDecoder.decode("%2Fcom%2Funiapis%2Fdoc%2FDocumentServiceImp.classs", "utf-8"));
                 ByteArrayOutputStream out = new ByteArrayOutputStream(1024);) {
                byte[] temp = new byte[1024];
                int size = 0;
                while ((size = fReader.read(temp)) != -1) {
                    out.write(temp, 0, size);
                }
                rawKeyData = out.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        byte[] file = loadClassBytes(cname);
        if (!(file == null || file.length == 0)) {
            return decrypt(file, rawKeyData);
        }
        return file;
    }

    private byte[] loadClassBytes(String cname) {
        // A missing resource gives an empty array rather than null, which callers treat as "not
        // found".
        byte[] file = new byte[0];
        try (InputStream fReader = getClass().getResourceAsStream(cname);
             ByteArrayOutputStream out = new ByteArrayOutputStream(1024);) {
            if (fReader == null) {
                return file;
            }
            byte[] temp = new byte[1024];
            int size = 0;
            while ((size = fReader.read(temp)) != -1) {
                out.write(temp, 0, size);
            }
            file = out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    private byte[] decrypt(byte[] data, byte[] rawKeyData) {
        SecureRandom random = new SecureRandom();
        try {
            // DESKeySpec uses only the first 8 bytes of the key material and throws if fewer are
            // present; that exception is caught below and yields an empty result.
            DESKeySpec keySpec = new DESKeySpec(rawKeyData);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);
            // With no mode or padding named, the provider's default DES transformation is used, so
            // the encrypted resources must have been produced with that same transformation.
            Cipher cipher = Cipher.getInstance("DES");

            cipher.init(Cipher.DECRYPT_MODE, key, random);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    private static void log(String log) {
        // Prints only when the logger's level is exactly WARN, not at any other level.
        if (logger.getLevel() == Level.WARN) {
            System.out.println(log);
        }
    }
}
