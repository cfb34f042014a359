/*
 * Registers the three properties the migration wizard model holds (projects, runtime and server).
 * It supplies a RuntimeMigrationDataModelOperation built on the same model, so the operation reads
 * whatever values are set by execution time.
 */
package com.bea.workshop.wls.core.migration;

import java.util.Set;

import org.eclipse.wst.common.frameworks.datamodel.AbstractDataModelProvider;
import org.eclipse.wst.common.frameworks.datamodel.IDataModelOperation;

/**
 * Data model provider for the {@link IRuntimeMigrationDataModelProperties} model.
 */
public final class RuntimeMigrationDataModelProvider extends
		AbstractDataModelProvider implements IRuntimeMigrationDataModelProperties {

	@Override
	public Set getPropertyNames() {
		// Adds to the inherited set rather than replacing it, so the base provider's properties
		// stay registered.
		Set propertyNames = super.getPropertyNames();
		propertyNames.add(PROJECTS);
		propertyNames.add(SELECTED_RUNTIME);
		propertyNames.add(SELECTED_SERVER);

		return propertyNames;
	}

	public IDataModelOperation getDefaultOperation() {
		return new RuntimeMigrationDataModelOperation(model);
	}
}
