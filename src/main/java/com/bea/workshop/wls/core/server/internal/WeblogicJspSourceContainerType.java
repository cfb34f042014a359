/*
 * Converts WeblogicJspSourceContainer instances to and from an XML memento. getMemento writes a
 * single webProject element whose name attribute holds the container name; createSourceContainer
 * parses that element, looks up the project with that name and wraps its virtual component in a
 * new container. Any other memento shape aborts with a CoreException.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.CorePlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainerTypeDelegate;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A ISourceContainerType for jsp source files
 * 
 */
@SuppressWarnings( "restriction" )
public class WeblogicJspSourceContainerType extends
    AbstractSourceContainerTypeDelegate
{

    /**
     * The same id that WeblogicJspSourceContainer.getType uses to look up this type.
     */
    static final String ID_TYPE = "com.bea.wlw.server.jspContainerType";

    public ISourceContainer createSourceContainer( String memento )
        throws CoreException
    {

        // parseDocument gives the memento's root element.
        Node node = parseDocument( memento );
        if( node.getNodeType() == Node.ELEMENT_NODE )
        {
            Element element = (Element) node;
            if( "webProject".equals( element.getNodeName() ) )
            {
                String projectName = element.getAttribute( "name" );
                // A missing or empty name attribute aborts instead of looking up a project.
                if( projectName == null || projectName.length() == 0 )
                    abort( CorePlugin.getString( "errorDebugInvalideMemoto" ),
                        null );

                IWorkspace workspace = ResourcesPlugin.getWorkspace();
                // getProject returns a handle whether or not the project exists.
                IProject project = workspace.getRoot().getProject( projectName );
                return new WeblogicJspSourceContainer( ComponentCore.createComponent( project ) );
            }
            // A root element with any other name is rejected.
            abort( CorePlugin.getString( "errorDebugInvalideMemoto" ), null );
        }
        // abort throws CoreException, so the return below is not reached.
        abort( CorePlugin.getString( "errorDebugInvalideMemoto" ), null );

        return null;
    }

    public String getMemento( ISourceContainer container ) throws CoreException
    {
        // Any other container class fails here with a ClassCastException.
        WeblogicJspSourceContainer jspContainer = (WeblogicJspSourceContainer) container;

        Document document = newDocument();
        // create a root element for the jsp source container
        Element element = document.createElement( "webProject" );
        // store the name of the web project
        element.setAttribute( "name", jspContainer.getName() );
        document.appendChild( element );
        // This string is what createSourceContainer later parses.
        return serializeDocument( document );
    }

}
