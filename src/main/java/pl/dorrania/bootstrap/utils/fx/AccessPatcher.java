package pl.dorrania.bootstrap.utils.fx;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import pl.dorrania.bootstrap.Log;
import pl.dorrania.bootstrap.utils.JavaVersion;
import sun.misc.Unsafe;

public class AccessPatcher {
	/**
	 * On Java 9+, opens java.base's class loader internals to unnamed modules, which JFXInjection
	 * needs to extend the application class path; Java has no public call for it.
	 */
	public static void patch() {
		if (JavaVersion.get() < 9) {
			return;
		}
		try {
			Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
			unsafeField.setAccessible(true);
			Unsafe unsafe = (Unsafe) unsafeField.get(null);
			Field lookupField = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
			// IMPL_LOOKUP has full access to every class. It is read through Unsafe because its
			// field can't be made accessible once java.base is closed.
			MethodHandles.Lookup lookup = (MethodHandles.Lookup) unsafe.getObject(unsafe.staticFieldBase(lookupField), unsafe.staticFieldOffset(lookupField));
			Class<?> moduleClass = Class.forName("java.lang.Module");
			// This is java.base. It is called reflectively because Class.getModule does not exist
			// on Java 8.
			Object javaBase = Class.class.getMethod("getModule").invoke(Object.class);
			lookup.findVirtual(moduleClass, "implAddOpensToAllUnnamed", MethodType.methodType(void.class, String.class))
					.invoke(javaBase, "jdk.internal.loader");
		} catch (Throwable t) {
			Log.error("Failed to open the JDK internals", t);
		}
	}
}
