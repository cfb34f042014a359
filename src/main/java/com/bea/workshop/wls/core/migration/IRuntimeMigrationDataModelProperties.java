package com.bea.workshop.wls.core.migration;

import org.eclipse.wst.common.frameworks.datamodel.IDataModelProperties;

/**
 * Defines property ids for the runtime migration data model.
 *
 * @exclude
 */
public interface IRuntimeMigrationDataModelProperties extends IDataModelProperties{
    /** refers to the selected runtime to migrate to **/
    public static final String SELECTED_RUNTIME = "IRuntimeMigrationDataModelProperties.SELECTED_RUNTIME";
    /** refers to the selected server to migrate to **/
    public static final String SELECTED_SERVER = "IRuntimeMigrationDataModelProperties.SELECTED_SERVER";
    /** Set of projects in the workspace to consider for migration **/
    public static final String PROJECTS = "IRuntimeMigrationDataModelProperties.PROJECTS";
}
