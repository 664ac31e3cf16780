package egr.eaisvr;

import egr.eai.fw.IService;

import java.util.IdentityHashMap;
import java.util.function.Supplier;

final class ServiceMap {

    // Each atomic entry in this IdentityHashMap<> may only be modified once.

    private final IdentityHashMap<Class<? extends IService>, Supplier<? extends IService>> m_map =
                            new IdentityHashMap<>();

    // type must be non-null.
    <T extends IService> void add (Class<T> type, Supplier<T> instanceFac) {

        // Each type can be registered once. A second add throws and keeps the first supplier.
        if (m_map.putIfAbsent(type, instanceFac) != null)
            throw new IllegalStateException();
    }

    // type must be non-null.
    <T extends IService> T get (Class<T> type) {

        Supplier<? extends IService> instanceFactory = m_map.get(type);
        // This calls the supplier on every get, so sharing depends on the supplier. An
        // unregistered type yields null.
        return instanceFactory != null? type.cast(instanceFactory.get()) : null;
    }

}
