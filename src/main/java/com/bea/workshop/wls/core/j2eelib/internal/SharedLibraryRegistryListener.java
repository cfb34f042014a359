/*
 * Relays library module registry changes. On each change LibraryModuleContainer is notified first,
 * then J2EELibraryFrameworkValidator, which rechecks reference resolution across the workspace.
 * register attaches a new listener instance to the registry obtained from LibraryModulesSvc.
 */
package com.bea.workshop.wls.core.j2eelib.internal;

import com.bea.workshop.wls.core.j2eelib.LibraryModuleContainer;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRegistry;
import com.bea.workshop.wls.core.j2eelib.LibraryModulesSvc;
import com.bea.workshop.wls.core.j2eelib.internal.validation.J2EELibraryFrameworkValidator;

public class SharedLibraryRegistryListener implements LibraryModuleRegistry.IListener
{
    @Override
    public void registryChanged()
    {
        LibraryModuleContainer.handleRegistryChangedEvent();
        J2EELibraryFrameworkValidator.handleRegistryChangedEvent();
    }

    public static void register()
    {
        LibraryModulesSvc.getRegistry().addListener(new SharedLibraryRegistryListener());
    }
}
