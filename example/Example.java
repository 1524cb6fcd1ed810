/*
 * Calls a static method through the RunWithLoader singleton, taking the class name from args[0]
 * and the method name from args[1].
 */
import com.evvivex.license.RunWithLoader;

import java.util.Arrays;

/**
 * 示例：通过 RunWithLoader 调用指定类的静态方法，参数均为 String，并打印其返回值
 */
public class Example {

    public static void main(String[] args) {
        RunWithLoader loader = RunWithLoader.getInstance();
        // With exactly two arguments the no-parameter overload runs and nothing is printed.
        if (args.length == 2) {
            loader.callStaticMethod(args[0], args[1]);
            return;
        }
        Object[] parameterArgs = Arrays.copyOfRange(args, 2, args.length);
        Class<?>[] parameterTypes = new Class<?>[parameterArgs.length];
        Arrays.fill(parameterTypes, String.class);
        System.out.println(loader.callStaticMethod(args[0], args[1], Object.class, parameterTypes, parameterArgs));
    }
}
