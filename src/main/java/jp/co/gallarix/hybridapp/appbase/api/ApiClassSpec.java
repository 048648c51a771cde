/*
 * Describes one named API: the executor class to create, plus optional hooks for when the
 * application is created and terminated. Builder takes the required class and name, and its public
 * hook fields must be assigned before build.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public final class ApiClassSpec {
    public final String name;
    /**
     * This class must have a public constructor that takes a Context, because ApiCreator looks it
     * up by reflection.
     */
    public final Class executorClass;
    public final OnApplicationCreate onCreate;
    public final OnApplicationTerminate onTerminate;

    /**
     * Empty marker interface, like OnActivityResume and OnActivityPause below.
     */
    public interface OnActivityCreate {
    }

    @FunctionalInterface
    public interface OnApplicationTerminate {
        public abstract void terminate();
    }

    public interface OnActivityResume {
    }

    public interface OnActivityPause {
    }

    @FunctionalInterface
    public interface OnApplicationCreate {
        public abstract void create(BaseApplication baseApplication);
    }

    public ApiClassSpec(String name, Class executorClass, OnApplicationCreate onCreate, OnApplicationTerminate onTerminate) {
        this.name = name;
        this.executorClass = executorClass;
        this.onCreate = onCreate;
        this.onTerminate = onTerminate;
    }

    public static final class Builder {
        public final Class executorClass;
        public final String name;
        /**
         * These stay null unless assigned before build, and the spec then has no hook.
         */
        public OnApplicationCreate onCreate;
        public OnApplicationTerminate onTerminate;

        public Builder(Class executorClass, String name) {
            this.name = name;
            this.executorClass = executorClass;
        }

        public final ApiClassSpec build() {
            return new ApiClassSpec(this.name, this.executorClass, this.onCreate, this.onTerminate);
        }
    }
}
