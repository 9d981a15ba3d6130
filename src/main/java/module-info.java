/**
 * Declares the modules this one reads and what it exposes to others. Dagger and javax.inject are
 * among the required modules, serving the factories in the internal package. The two public
 * packages are exported to every reader. The internal package is exported only to
 * application.runtime.server and opened for reflection only to com.e1c.g5i18n.
 */
module com.e1c.g5rt.appengine.accesscontrol.runtime {
    requires annotations;
    requires org.slf4j;
    requires java.compiler;
    requires com.e1c.g5i18n;	
    requires com.e1c.annotations;
    requires treesql.execution;
    requires com.e1c.g5rt.utils.common;
    requires datalayer.types;
    requires datalayer.views;
    requires datalayer.misc;
    requires treesql.model;
    requires streamsupport_all;
    requires treesql.lang;
    // The internal factories implement dagger.internal.Factory, use DoubleCheck and Lazy, and take
    // javax.inject.Provider arguments, so both modules must be readable at compile and run time.
    requires dagger;
    requires kotlin.stdlib;
    requires com.e1c.g5rt.bytes;
    requires com.google.common;
    requires com.e1c.g5rt.eventlog.clientapi;
    requires com.e1c.g5rt.appengine.accesscontrol.common;
    requires com.e1c.g5rt.appengine.core.accesscontrol.common;
    requires com.e1c.g5rt.appengine.core.accesscontrol.runtime;
    requires com.e1c.g5rt.appengine.core.appliedcontexts.runtime;
    requires com.e1c.g5rt.appengine.core.commons;
    requires com.e1c.g5rt.appengine.core.datalayer.common;
    requires com.e1c.g5rt.appengine.core.datalayer.runtime;
    requires com.e1c.g5rt.appengine.core.eventbus;
    requires com.e1c.g5rt.appengine.core.mdd.common;
    requires com.e1c.g5rt.appengine.core.runtime;
    requires com.e1c.g5rt.appengine.core.runtime.api;
    requires com.e1c.g5rt.appengine.core.rtmetadata.api;
    requires com.e1c.g5rt.appengine.core.cache.espi;
    requires com.e1c.g5rt.appengine.core.lock.runtime;
    requires com.e1c.g5rt.appengine.core.lock.espi;
    requires com.e1c.g5rt.appengine.core.entity.runtime;
    requires com.e1c.g5rt.appengine.core.entity.common;
    requires com.e1c.g5rt.appengine.core.variant.shared;
    requires com.e1c.g5rt.appengine.core.mdd.model;
    requires javax.inject;

    // Access keys
    requires com.e1c.g5rt.appengine.accesskeys.runtime;
    requires com.e1c.g5rt.appengine.accesskeys.common;
    
    // Users
    requires com.e1c.g5rt.appengine.users.runtime;
    requires com.e1c.g5rt.appengine.users.common;
    
    requires com.e1c.g5rt.appengine.eventlog.common;

    requires com.e1c.g5rt.appengine.core.users.common;
    
    requires com.e1c.g5rt.types;
    requires com.e1c.g5rt.appengine.core.entitylocking.runtime;
    requires com.e1c.g5rt.appengine.core.entitylocking.common;
  
    // These two packages are exported without restriction, so any module that reads this one can
    // use their public types.
    exports com.e1c.g5rt.appengine.accesscontrol.runtime;
    exports com.e1c.g5rt.appengine.accesscontrol.runtime.component;
    
    // opens grants deep reflective access at run time, including to non-public members, to
    // com.e1c.g5i18n only. It does not make the package readable at compile time for that module.
    opens com.e1c.g5rt.appengine.accesscontrol.runtime.internal to com.e1c.g5i18n;
    // A qualified export: only application.runtime.server can compile against and use the internal
    // package's public types, such as the factories' public create and newInstance methods.
    exports com.e1c.g5rt.appengine.accesscontrol.runtime.internal to
        application.runtime.server;
}
