package demo;

/**
 * A tiny program to trace: a constructor, a static and an instance method, and a branch that
 * joins two classes of this package, so that ASM asks ByteCodeWriter.getCommonSuperClass.
 */
public class Main {

    private final int size;

    Main(int size) {
        this.size = size;
    }

    int area() {
        return size * size;
    }

    static Object pick(boolean small) {
        Object shape = small ? new Main(1) : new Part();
        return shape;
    }

    public static void main(String[] args) {
        System.out.println(new Main(3).area());
        System.out.println(pick(args.length > 0).getClass().getSimpleName());
    }

    static class Part {
    }
}
