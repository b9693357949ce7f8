// Stand-in for the host platform's class registry: loads a class by its name.
package kd.bos.dataentity;

public class TypesContainer {

    public static Class<?> getOrRegister(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }
}
