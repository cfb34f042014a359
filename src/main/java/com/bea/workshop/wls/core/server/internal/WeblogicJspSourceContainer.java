package com.bea.workshop.wls.core.server.internal;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainer;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.eclipse.wst.common.componentcore.resources.IVirtualResource;

/**
 * 
 * A ISourceContainer for jsp source
 * 
 */
public class WeblogicJspSourceContainer extends AbstractSourceContainer
{

    private static final String PREFIX_SERVLET = "jsp_servlet";
    private static final String EXT_JSP = ".jsp";

    private IVirtualComponent component;

    public WeblogicJspSourceContainer( IVirtualComponent component )
    {
        this.component = component;
    }

    /**
     * Names are accepted only when they start with jsp_servlet and end with .jsp; all others get
     * EMPTY.
     */
    @Override
    public Object[] findSourceElements( String name ) throws CoreException
    {
        // quick escape if its not what we care about
        if( !name.endsWith( EXT_JSP ) )
        {
            return EMPTY;
        }
        if( !name.startsWith( PREFIX_SERVLET ) )
        {
            return EMPTY;
        }

        // check the jsp compile path
        IPath sourcePath = new Path( name );
        // String segments [jsp_servlet, _Folder, _page.jsp]; the first one is skipped
        IPath resultPath = Path.EMPTY;
        // For jsp_servlet/_Folder/_page.jsp this gives Folder/page.jsp. Segment 0 is always
        // dropped, and only one leading underscore is removed, so __a becomes _a.
        int len = sourcePath.segmentCount();
        String seg;
        for( int i = 1; i < len; i++ )
        {
            seg = sourcePath.segment( i );
            // remove the '_' if preceding
            if( seg.startsWith( "_" ) )
            {
                resultPath = resultPath.append( seg.substring( 1 ) );
            }
            else
            {
                resultPath = resultPath.append( seg );
            }
        }

        // ok now the path above is what we can use in lookups
        IVirtualFolder root = component.getRootFolder();
        // The component's virtual layout is tried first, with exact-case matching.
        IVirtualResource res = root.findMember( resultPath );
        // check for underlying resources of web namespace
        if( res != null )
        {
            return res.getUnderlyingResources();
        }

        // check for underlying folders directly
        IResource member = findMemberIgnoreCases( root.getUnderlyingResource(),
            resultPath );
        if( member != null )
        {
            return new Object[]
            { member };
        }

        return EMPTY;
    }

    /**
     * Aggressive search for resources because JSP compiled paths are so oddly
     * transformed.
     * 
     * @param res
     * @param path
     * @return
     * @throws CoreException
     */
    private IResource findMemberIgnoreCases( IResource res, IPath path )
        throws CoreException
    {
        // Recursion stops at a missing resource, at an empty path (the current resource is the
        // match), or at a non-folder that still has segments left.
        if( !res.exists() )
        {
            return null;
        }
        if( path.isEmpty() )
        {
            return res;
        }
        if( !( res instanceof IFolder ) )
        {
            return null;
        }
        String seg = path.segment( 0 );
        // Only the first member whose name matches, ignoring case, is followed. Other case
        // variants are never tried.
        for( IResource member : ( (IFolder) res ).members() )
        {
            if( member.getName().toLowerCase().equals( seg.toLowerCase() ) )
            {
                return findMemberIgnoreCases( member, path.removeFirstSegments( 1 ) );
            }
        }
        return null;
    }

    @Override
    public String getName()
    {
        return component.getName();
    }

    public ISourceContainerType getType()
    {
        // This ID links the container to WeblogicJspSourceContainerType.
        return getSourceContainerType( WeblogicJspSourceContainerType.ID_TYPE );
    }

}
