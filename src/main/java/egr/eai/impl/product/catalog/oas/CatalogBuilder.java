/*
 * Collects catalog data from several readers into one merged model of views, tree nodes, items,
 * texts, images, resources and descriptors, then checks and renames it. readCatalogs resets the
 * builder's ID counters and package tables, lets each reader fill a fresh CatalogData that shares
 * the descriptor map, merges it into the builder's own CatalogData and records a name prefix for
 * the reader's package. Internal integer IDs and numeric package IDs both come from counters held
 * by the builder, so reader data is keyed by numbers drawn from one sequence. After the last
 * reader, descriptor references are checked and unreached descriptors dropped, root node names get
 * their package prefix, and the external IDs of packages that share a program get a
 * manufacturer-qualified prefix.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.dsr.ICatalogProfile;
import egr.eai.dsr.IPackageProfile;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.fw.IApplication;
import egr.eai.product.catalog.DescriptorType;
import egr.eai.product.catalog.ImagePurpose;
import egr.eai.product.catalog.MethodCallType;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.catalog.TextPurpose;
import egr.eai.product.catalog.VarCodeType;
import egr.eai.util.PackageId;
import egr.epr.LanguageTag;
import egr.generic.Algorithm;
import egr.generic.Pair;
import egr.generic.SortedArrayMap;
import egr.generic.SortedArraySet;
import egr.generic.SparseIndexMap;
import egr.generic.Strings;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the merged result and the ID tables; nested CatalogData instances forward every ID request
 * back to this instance, so one builder serves all readers of a run.
 */
final class CatalogBuilder
{
    /**
     * Tree node of a view; a parent ID of 0 marks a root node, and text and image IDs are keys
     * into the catalog's text and image maps, with 0 meaning none.
     */
    static abstract class Node
    {
        private final int m_id;
        private final int m_parentId;
        private final int m_order;
        private /*var*/ int m_textId;
        private /*var*/ int m_imageId;
        private /*var*/ String m_xid;
        private /*var*/ String m_name;

        /**
         * Bit set built up by updateItemTypes; starts at 0.
         */
        private /*var*/ int m_itemTypes;

        /**
         * The node ID must be positive because 0 is kept as the no-ID value; parent, text and
         * image IDs may be 0, and the name must not be empty.
         */
        Node( final int id, final String xid, final String name, final int parentId, final int order, final int textId, final int imageId )
        {
            assert id > 0;
            assert xid != null;
            assert parentId >= 0;
            assert order >= 0;
            assert textId >= 0;
            assert imageId >= 0;
            assert name != null && !name.isEmpty();
            m_id = id;
            m_parentId = parentId;
            m_order = order;
            m_textId = textId;
            m_imageId = imageId;
            m_xid = xid;
            m_name = name;
        }

        final int getId()
        {
            return m_id;
        }

        final String getExternalId()
        {
            return m_xid;
        }

        final void setExternalId( final String xid )
        {
            assert xid != null;
            m_xid = xid;
        }

        abstract NodeType getType();

        final int getParentId()
        {
            return m_parentId;
        }

        final int getOrder()
        {
            return m_order;
        }

        final int getTextId()
        {
            return m_textId;
        }

        final void resetTextId()
        {
            m_textId = 0;
        }

        final int getImageId()
        {
            return m_imageId;
        }

        final void resetImageId()
        {
            m_imageId = 0;
        }

        final String getName()
        {
            return m_name;
        }

        /**
         * Prepends rather than replaces, so a second call stacks a second prefix in front of the
         * first.
         */
        final void addNodeNamePrefix( final String prefix )
        {
            m_name = prefix + m_name;
        }

        final int getItemTypes()
        {
            return m_itemTypes;
        }

        /**
         * ORs the given bits into the node's set and reports whether the caller should pass the
         * change on: false when no new bit was added, and also false for a root node even though
         * its new bits are stored. Example: bits 0b01 plus 0b10 give 0b11 and return true for a
         * child node; adding 0b01 again returns false.
         */
        final boolean updateItemTypes( final int itemTypes )
        {
            final int old = m_itemTypes;
            final int res = old | itemTypes;
            if( res == old )
            {
                // Nothing to change.
                return false;
            }
            m_itemTypes = res;
            // Avoid update of root folders' item flags.
            return m_parentId != 0;
        }

        /**
         * Defaults for node kinds without a package, visibility or item; FolderNode overrides the
         * first two and ProxyNode the item ID.
         */
        short getCatalogPackageId()
        {
            return 0;
        }

        byte getXCFVisibility()
        {
            return -1;
        }

        int getItemId()
        {
            return 0;
        }

        /**
         * Clears dangling references instead of failing: a text or image ID with no entry in the
         * given catalog's maps is reset to 0, so any non-zero ID left afterwards has an entry
         * there.
         */
        void cleanup( final CatalogData catalog ) throws CatalogDataException
        {
            if( m_textId != 0 && !catalog.texts.containsKey( m_textId ))
            {
                m_textId = 0;
            }
            if( m_imageId != 0 && !catalog.images.containsKey( m_imageId ))
            {
                m_imageId = 0;
            }
        }
    }

    /**
     * Folder in a view tree; its catalog package ID must be positive, and its visibility mask
     * holds -1 until set or defaulted in cleanup.
     */
    static final class FolderNode extends Node
    {
        private final short m_catPkgId;
        private /*var*/ byte m_xcfVisibility;

        FolderNode( final int id, final String xid, final String name, final int parentId,
                    final int order, final int textId, final int imageId, final short catPkgId )
        {
            super( id, xid, name, parentId, order, textId, imageId );
            assert catPkgId > 0;
            m_catPkgId = catPkgId;
            m_xcfVisibility = -1; // Not set yet.
        }

        @Override
        NodeType getType()
        {
            return NodeType.Folder;
        }

        @Override
        short getCatalogPackageId()
        {
            return m_catPkgId;
        }

        @Override
        byte getXCFVisibility()
        {
            return m_xcfVisibility;
        }

        /**
         * Only non-negative masks are accepted, which keeps -1 free as the unset marker tested in
         * cleanup.
         */
        void setXCFVisibility( final byte mask )
        {
            assert mask >= 0;
            m_xcfVisibility = mask;
        }

        @Override
        void cleanup( final CatalogData catalog ) throws CatalogDataException
        {
            super.cleanup( catalog );
            if( m_xcfVisibility == -1 )
            {
                // Unset visibility defaults to all flags.
                m_xcfVisibility = 15;
            }
        }
    }

    /**
     * Node that stands for a catalog item by item ID; it has no package of its own, so
     * addNodeNamePrefixes takes the package from the referenced item.
     */
    static final class ProxyNode extends Node
    {
        private final int m_itemId;

        /**
         * Proxy without its own text or image; both IDs are 0.
         */
        ProxyNode( final int id, final String xid, final String name, final int parentId, final int order,
                   final int itemId )
        {
            this( id, xid, name, parentId, order, 0, 0, itemId );
        }

        ProxyNode( final int id, final String xid, final String name, final int parentId, final int order,
                   final int textId, final int imageId, final int itemId )
        {
            super( id, xid, name, parentId, order, textId, imageId );
            assert itemId > 0;
            m_itemId = itemId;
        }

        @Override
        NodeType getType()
        {
            return NodeType.CatItemProxy;
        }

        @Override
        int getItemId()
        {
            return m_itemId;
        }

        /**
         * Unlike dangling text or image IDs, which the base class clears, an item ID absent from
         * the item map aborts with an exception.
         */
        @Override
        void cleanup( final CatalogData catalog ) throws CatalogDataException
        {
            super.cleanup( catalog );
            // Ensure that the proxy points to an existing catalog item.
            if( m_itemId != 0 && !catalog.items.containsKey( m_itemId ))
            {
                throw new CatalogDataException( "catalog item not found" );
            }
        }
    }

    /**
     * Catalog entry referenced by proxy nodes; its text, image and resource IDs are keys into the
     * shared maps, and its descriptor IDs are checked against the descriptor map in
     * checkDescriptorReferences.
     */
    static abstract class Item
    {
        private final int m_id;
        private /*var*/ String m_xid;
        private final short m_catPkgId;
        private /*var*/ int m_textId;
        private /*var*/ int m_imageId;
        private /*var*/ int m_resourceId;
        private /*var*/ byte m_xcfVisibility;
        private /*var*/ List<String> m_descriptorIds;

        /**
         * In legacy mode the item's own ID doubles as its text, image and resource key; otherwise
         * all three stay 0 and each can be set once through its setter.
         */
        Item( final boolean legacy, final int id, final String xid, final short catPkgId )
        {
            assert id > 0;
            assert xid != null;
            assert catPkgId > 0;
            m_id = id;
            m_xid = xid;
            m_catPkgId = catPkgId;
            if( legacy )
            {
                m_textId = id;
                m_imageId = id;
                m_resourceId = id;
            }
            m_xcfVisibility = -1; // Not set yet.
            // Starts as the immutable empty list; addDescriptorId swaps in a mutable list on the
            // first add.
            m_descriptorIds = Collections.emptyList();
        }

        int getId()
        {
            return m_id;
        }

        String getExternalId()
        {
            return m_xid;
        }

        void setExternalId( final String xid )
        {
            assert xid != null;
            m_xid = xid;
        }

        short getCatalogPackageId()
        {
            return m_catPkgId;
        }

        abstract ItemType getType();

        final int getTextId()
        {
            return m_textId;
        }

        final void resetTextId()
        {
            m_textId = 0;
        }

        /**
         * Set-once: asserts a non-zero ID and that no text ID is set yet, so resetTextId must come
         * first to assign another; the image and resource setters below follow the same rule.
         */
        final void setTextId( final int id )
        {
            assert id != 0 && m_textId == 0;
            m_textId = id;
        }

        final int getImageId()
        {
            return m_imageId;
        }

        final void resetImageId()
        {
            m_imageId = 0;
        }

        final void setImageId( final int id )
        {
            assert id != 0 && m_imageId == 0;
            m_imageId = id;
        }

        final int getResourceId()
        {
            return m_resourceId;
        }

        final void resetResourceId()
        {
            m_resourceId = 0;
        }

        final void setResourceId( final int id )
        {
            assert id != 0 && m_resourceId == 0;
            m_resourceId = id;
        }

        final byte getXCFVisibility()
        {
            return m_xcfVisibility;
        }

        final void setXCFVisibility( final byte mask )
        {
            assert mask >= 0;
            m_xcfVisibility = mask;
        }

        /**
         * Read-only view, so descriptor IDs can only be added through addDescriptorId, which keeps
         * them unique.
         */
        final List<String> getDescriptorIds()
        {
            return Collections.unmodifiableList( m_descriptorIds );
        }

        /**
         * Linear scan keeps insertion order and rejects repeats: returns false if the ID is
         * already present, true after appending it.
         */
        final boolean addDescriptorId( final String id )
        {
            // Ensure uniqueness.
            if( m_descriptorIds.isEmpty() )
            {
                m_descriptorIds = new ArrayList<>( 4 );
            }
            else
            {
                for( final String entry : m_descriptorIds )
                {
                    if( entry.equals( id ))
                    {
                        return false;
                    }
                }
            }
            return m_descriptorIds.add( id );
        }

        /**
         * Same clearing of dangling text and image IDs as Node.cleanup, extended to resource IDs;
         * it runs before the subclass checks, so those see a resource ID of 0 when the reference
         * was dangling.
         */
        void cleanup( final CatalogData catalog ) throws CatalogDataException
        {
            if( m_textId != 0 && !catalog.texts.containsKey( m_textId ))
            {
                m_textId = 0;
            }
            if( m_imageId != 0 && !catalog.images.containsKey( m_imageId ))
            {
                m_imageId = 0;
            }
            if( m_resourceId != 0 && !catalog.resources.containsKey( m_resourceId ))
            {
                m_resourceId = 0;
            }
            if( m_xcfVisibility == -1 )
            {
                // Unset visibility defaults to all flags.
                m_xcfVisibility = 15;
            }
        }
    }

    /**
     * Item identified by an article number within an article package; manufacturer, series and
     * variant code are optional and start as empty strings with VarCodeType.None.
     */
    static final class ArticleItem extends Item
    {
        private final String m_manuId;
        private final String m_seriesId;
        private final short m_artPkgId;
        private final String m_articleNr;
        private /*var*/ VarCodeType m_varCodeType;
        private /*var*/ String m_variantCode;

        ArticleItem( final boolean legacy, final int id, final String xid, final short catPkgId,
                     final short artPkgId, final String articleNr )
        {
            this( legacy, id, xid, catPkgId, "", "", artPkgId, articleNr, VarCodeType.None, "" );
        }

        ArticleItem( final boolean legacy, final int id, final String xid, final short catPkgId,
                     final String manuId, final String seriesId, final short artPkgId,
                     final String articleNr, final VarCodeType varCodeType, final String varCode )
        {
            super( legacy, id, xid, catPkgId );
            assert manuId != null;
            assert seriesId != null;
            assert artPkgId > 0;
            assert articleNr != null;
            assert varCodeType != null;
            assert varCode != null;
            m_manuId = manuId;
            m_seriesId = seriesId;
            m_artPkgId = artPkgId;
            m_articleNr = articleNr;
            m_varCodeType = varCodeType;
            m_variantCode = varCode;
        }

        @Override
        ItemType getType()
        {
            return ItemType.Article;
        }

        String getManufacturerId()
        {
            return m_manuId;
        }

        String getSeriesId()
        {
            return m_seriesId;
        }

        short getArticlePackageId()
        {
            return m_artPkgId;
        }

        /**
         * The getters fall back to an empty string or None even though the constructor asserts
         * non-null values, so callers get a non-null result either way.
         */
        String getArticleNumber()
        {
            return Strings.gEnsureNonNull( m_articleNr );
        }

        VarCodeType getVariantCodeType()
        {
            return m_varCodeType != null ? m_varCodeType : VarCodeType.None;
        }

        String getVariantCode()
        {
            return Strings.gEnsureNonNull( m_variantCode );
        }

        /**
         * Takes a real variant code type only; this setter cannot switch an article back to None.
         */
        void setVariantCode( final VarCodeType type, final String code )
        {
            assert type != null && type != VarCodeType.None;
            assert code != null;
            m_varCodeType = type;
            m_variantCode = code;
        }
    }

    static final class InfoItem extends Item
    {
        InfoItem( final boolean legacy, final int id, final String xid, final short catPkgId )
        {
            super( legacy, id, xid, catPkgId );
        }

        @Override
        ItemType getType()
        {
            return ItemType.Info;
        }
    }

    static final class GraphicsItem extends Item
    {
        GraphicsItem( final boolean legacy, final int id, final String xid, final short catPkgId )
        {
            super( legacy, id, xid, catPkgId );
        }

        @Override
        ItemType getType()
        {
            return ItemType.Graphics;
        }

        /**
         * Walks the chain of resources stored under the item's resource ID and throws unless one
         * of them has type OAS_Graphics; a chain that is absent throws as well.
         */
        @Override
        void cleanup( final CatalogData catalog ) throws CatalogDataException
        {
            super.cleanup( catalog );
            Resource res = catalog.resources.get( getResourceId() );
            while( res != null && res.getType() != ResourceType.OAS_Graphics )
            {
                res = res.getNext();
            }
            if( res == null )
            {
                throw new CatalogDataException( "no 'Graphics' resource" );
            }
        }
    }

    /**
     * Item carrying a method call string and its context; both may start empty, but cleanup throws
     * if either is still empty.
     */
    static final class MethodCallItem extends Item
    {
        private final MethodCallType m_mcType;
        private /*var*/ String m_context;
        private /*var*/ String m_methodCall;

        MethodCallItem( final boolean legacy, final int id, final String xid, final short catPkgId, final MethodCallType mcType )
        {
            this( legacy, id, xid, catPkgId, mcType, "", "" );
        }

        MethodCallItem( final boolean legacy, final int id, final String xid, final short catPkgId, final MethodCallType mcType,
                        final String context, final String methodCall )
        {
            super( legacy, id, xid, catPkgId );
            assert mcType != null;
            assert context != null;
            assert methodCall != null;
            m_mcType = mcType;
            m_context = context;
            m_methodCall = methodCall;
        }

        @Override
        ItemType getType()
        {
            return ItemType.MethodCall;
        }

        MethodCallType getMethodCallType()
        {
            return m_mcType;
        }

        String getContext()
        {
            return m_context;
        }

        void setContext( final String context )
        {
            assert context != null;
            m_context = context;
        }

        String getMethodCall()
        {
            return m_methodCall;
        }

        void setMethodCall( final String methodCall )
        {
            assert methodCall != null;
            m_methodCall = methodCall;
        }

        @Override
        void cleanup( final CatalogData catalog ) throws CatalogDataException
        {
            super.cleanup( catalog );
            if( m_context.isEmpty() || m_methodCall.isEmpty() )
            {
                throw new CatalogDataException( "no or incomplete method call data" );
            }
        }
    }

    /**
     * Item carrying meta planning data; cleanup requires workflow and class to be non-empty, while
     * the argument may stay empty.
     */
    static final class MetaPlanningItem extends Item
    {
        private /*var*/ String m_workflow;
        private /*var*/ String m_mpClass;
        private /*var*/ String m_mpArgument;

        MetaPlanningItem( final boolean legacy, final int id, final String xid, final short catPkgId )
        {
            this( legacy, id, xid, catPkgId, "", "", "" );
        }

        MetaPlanningItem( final boolean legacy, final int id, final String xid, final short catPkgId,
                          final String workflow, final String mpClass, final String mpArgument )
        {
            super( legacy, id, xid, catPkgId );
            assert workflow != null;
            assert mpClass != null;
            assert mpArgument != null;
            m_workflow = workflow;
            m_mpClass = mpClass;
            m_mpArgument = mpArgument;
        }

        @Override
        ItemType getType()
        {
            return ItemType.MetaPlanning;
        }

        String getWorkflow()
        {
            return m_workflow;
        }

        void setWorkflow( final String workflow )
        {
            assert workflow != null;
            m_workflow = workflow;
        }

        String getMetaPlanningClass()
        {
            return m_mpClass;
        }

        void setMetaPlanningClass( final String mpClassName )
        {
            assert mpClassName != null;
            m_mpClass = mpClassName;
        }

        String getMetaPlanningArgument()
        {
            return m_mpArgument;
        }

        void setMetaPlanningArgument( final String mpArgument )
        {
            assert mpArgument != null;
            m_mpArgument = mpArgument;
        }

        @Override
        void cleanup( final CatalogData catalog ) throws CatalogDataException
        {
            super.cleanup( catalog );
            if( m_workflow.isEmpty() || m_mpClass.isEmpty() )
            {
                throw new CatalogDataException( "no or incomplete meta planning data" );
            }
        }
    }

    static final class ContainerItem extends Item
    {
        ContainerItem( final boolean legacy, final int id, final String xid, final short catPkgId )
        {
            super( legacy, id, xid, catPkgId );
        }

        @Override
        ItemType getType()
        {
            return ItemType.Container;
        }

        /**
         * Same chain walk as GraphicsItem.cleanup, but the required resource type is XCF_PEC, and
         * its name goes into the error message.
         */
        @Override
        void cleanup( final CatalogData catalog ) throws CatalogDataException
        {
            super.cleanup( catalog );
            final var type = ResourceType.XCF_PEC;
            Resource res = catalog.resources.get( getResourceId() );
            while( res != null && res.getType() != type )
            {
                res = res.getNext();
            }
            if( res == null )
            {
                throw new CatalogDataException( "no '%s' resource", type );
            }
        }
    }

    /**
     * One text per ID, purpose and language; texts sharing an ID form a singly linked chain
     * through m_next, headed by the map entry.
     */
    static final class Text
    {
        private final int m_id;
        private final TextPurpose m_purpose;
        private final LanguageTag m_language;
        private final String m_text;
        private /*var*/ Text m_next;

        Text( final int id, final TextPurpose purpose, final LanguageTag language, final String text )
        {
            assert id > 0;
            assert purpose != null;
            assert language != null;
            assert text != null;
            m_id = id;
            m_purpose = purpose;
            m_language = language;
            m_text = text;
        }

        /**
         * Equality ignores the text string, so a second text with the same ID, purpose and
         * language but other wording counts as a duplicate.
         */
        @Override
        public boolean equals( final Object other )
        {
            return other instanceof final Text t
                   && m_id == t.m_id
                   && m_purpose.equals( t.m_purpose )
                   && m_language.equals( t.m_language );
        }

        /**
         * Combines exactly the fields compared by equals, which keeps the two consistent for
         * hashed collections.
         */
        @Override
        public int hashCode()
        {
            int res = 7;
            res = res * 67 + m_id;
            res = res * 67 + m_purpose.hashCode();
            res = res * 67 + m_language.hashCode();
            return res;
        }

        int getId()
        {
            return m_id;
        }

        TextPurpose getPurpose()
        {
            return m_purpose;
        }

        LanguageTag getLanguage()
        {
            return m_language;
        }

        String getText()
        {
            return m_text;
        }

        Text getNext()
        {
            return m_next;
        }

        /**
         * Appends t to the chain under the key id unless an equal text is already in it. Example:
         * a chain holding an English name text plus a German name text gives a two-element chain
         * and true; adding another English name text for the same purpose then returns false and
         * leaves the chain as it is. The key comes from the id argument, not from t.
         */
        static boolean add( final SparseIndexMap<Text> map, final int id, final Text t )
        {
            // Filter out exact duplicates, keep only one instance.
            final Text res = map.get( id );
            if( res == null )
            {
                // No text for this ID yet, store given one.
                map.put( id, t );
                return true;
            }
            for( var cur = res; ; )
            {
                if( cur.equals( t ))
                {
                    return false;
                }
                final var next = cur.m_next;
                if( next == null )
                {
                    cur.m_next = t;
                    return true;
                }
                cur = next;
            }
        }
    }

    /**
     * Image reference, possibly a high-resolution variant with a pixel size; the shorter
     * constructor gives low resolution with width and height 0, and images with the same ID chain
     * as texts do.
     */
    static final class Image
    {
        private final int m_id;
        private final ImagePurpose m_purpose;
        private final LanguageTag m_language;
        private final boolean m_highRes;
        private final int m_width;
        private final int m_height;
        private final String m_file;
        private final short m_catPkgId;
        private /*var*/ Image m_next;

        Image( final int id, final ImagePurpose purpose, final LanguageTag language,
               final String file, final short catPkgId )
        {
            this( id, purpose, language, false, 0, 0, file, catPkgId );
        }

        Image( final int id, final ImagePurpose purpose, final LanguageTag language,
               final boolean highRes, final int width, final int height,
               final String file, final short catPkgId )
        {
            assert id > 0;
            assert purpose != null;
            assert language != null;
            assert width >= 0;
            assert height >= 0;
            assert file != null;
            m_id = id;
            m_purpose = purpose;
            m_language = language;
            m_highRes = highRes;
            m_width = width;
            m_height = height;
            m_file = file;
            m_catPkgId = catPkgId;
        }

        /**
         * File and package ID are not compared, so an image equal in ID, purpose, language,
         * resolution and size but pointing at another file is treated as a duplicate by add.
         */
        @Override
        public boolean equals( final Object other )
        {
            return other instanceof final Image i
                   && m_id == i.m_id
                   && m_purpose.equals( i.m_purpose )
                   && m_language.equals( i.m_language )
                   && m_highRes == i.m_highRes
                   && m_width == i.m_width
                   && m_height == i.m_height;
        }

        @Override
        public int hashCode()
        {
            int res = 3;
            res = res * 97 + m_id;
            res = res * 97 + m_purpose.hashCode();
            res = res * 97 + m_language.hashCode();
            res = res * 97 + (m_highRes ? 1 : 0);
            res = res * 97 + m_width;
            res = res * 97 + m_height;
            return res;
        }

        int getId()
        {
            return m_id;
        }

        ImagePurpose getPurpose()
        {
            return m_purpose;
        }

        LanguageTag getLanguage()
        {
            return m_language;
        }

        boolean getHighRes()
        {
            return m_highRes;
        }

        int getWidth()
        {
            return m_width;
        }

        int getHeight()
        {
            return m_height;
        }

        String getFile()
        {
            return m_file;
        }

        short getCatalogPackageId()
        {
            return m_catPkgId;
        }

        Image getNext()
        {
            return m_next;
        }

        /**
         * Same chaining rule as Text.add, with duplicates judged by Image.equals.
         */
        static boolean add( final SparseIndexMap<Image> map, final int id, final Image i )
        {
            // Filter out exact duplicates, keep only one instance.
            final Image res = map.get( id );
            if( res == null )
            {
                // No image for this ID yet, store given one.
                map.put( id, i );
                return true;
            }
            for( var cur = res; ; )
            {
                if( cur.equals( i ))
                {
                    return false;
                }
                final var next = cur.m_next;
                if( next == null )
                {
                    cur.m_next = i;
                    return true;
                }
                cur = next;
            }
        }
    }

    /**
     * Typed string value in a language; resources with the same ID chain through m_next, which is
     * the chain that item cleanup searches for a required type.
     */
    static final class Resource
    {
        private final int m_id;
        private final LanguageTag m_language;
        private final ResourceType m_type;
        private final String m_value;
        private /*var*/ Resource m_next;

        Resource( final int id, final LanguageTag language, final ResourceType type, final String value )
        {
            assert id > 0;
            assert language != null;
            assert type != null;
            assert value != null;
            m_id = id;
            m_language = language;
            m_type = type;
            m_value = value;
        }

        /**
         * The value is not compared, so a chain holds at most one resource per ID, language and
         * type.
         */
        @Override
        public boolean equals( final Object other )
        {
            return other instanceof final Resource r
                   && m_id == r.m_id
                   && m_language.equals( r.m_language )
                   && m_type.equals( r.m_type );
        }

        @Override
        public int hashCode()
        {
            int res = 3;
            res = res * 47 + m_id;
            res = res * 47 + m_language.hashCode();
            res = res * 47 + m_type.hashCode();
            return res;
        }

        int getId()
        {
            return m_id;
        }

        LanguageTag getLanguage()
        {
            return m_language;
        }

        ResourceType getType()
        {
            return m_type;
        }

        String getValue()
        {
            return m_value;
        }

        Resource getNext()
        {
            return m_next;
        }

        /**
         * Same chaining rule as Text.add, with duplicates judged by Resource.equals.
         */
        static boolean add( final SparseIndexMap<Resource> map, final int id, final Resource r )
        {
            // Filter out exact duplicates, keep only one instance.
            final Resource res = map.get( id );
            if( res == null )
            {
                // No resource for this ID yet, store given one.
                map.put( id, r );
                return true;
            }
            for( var cur = res; ; )
            {
                if( cur.equals( r ))
                {
                    return false;
                }
                final var next = cur.m_next;
                if( next == null )
                {
                    cur.m_next = r;
                    return true;
                }
                cur = next;
            }
        }
    }

    /**
     * Named descriptor whose type starts as Undefined and is fixed by the first setType with a
     * real type; synonyms and base category IDs start as immutable empty collections and become
     * mutable on the first add.
     */
    static final class Descriptor
    {
        private final String m_id;
        private /*var*/ DescriptorType m_type;
        private /*var*/ List<Synonym> m_synonyms;
        private /*var*/ Set<String> m_baseCatIds;

        Descriptor( final String id )
        {
            assert id != null;
            m_id = id;
            m_type = DescriptorType.Undefined;
            m_synonyms = Collections.emptyList();
            m_baseCatIds = Collections.emptySet();
        }

        String getId()
        {
            return m_id;
        }

        DescriptorType getType()
        {
            return m_type;
        }

        /**
         * Returns true when the type was adopted or already matches and false on a conflict, in
         * which case the existing type is kept. Setting Undefined on an Undefined descriptor
         * returns true and leaves it Undefined.
         */
        boolean setType( final DescriptorType type )
        {
            final DescriptorType old = m_type;
            if( old == DescriptorType.Undefined )
            {
                m_type = type;
            }
            else if( old != type )
            {
                return false;
            }
            return true;
        }

        List<Synonym> getSynonyms()
        {
            return Collections.unmodifiableList( m_synonyms );
        }

        /**
         * Returns true when a new synonym is appended or an entry with the same language, value
         * and standard flag exists; returns false, without changing anything, when the same
         * language and value exist with the other flag.
         */
        boolean addSynonym( final LanguageTag lang, final String value, final boolean standard )
        {
            // Ensure uniqueness.
            if( m_synonyms.isEmpty() )
            {
                m_synonyms = new ArrayList<>( 4 );
            }
            else
            {
                for( final Synonym entry : m_synonyms )
                {
                    if( entry.getLanguage().equals( lang ) && entry.getValue().equals( value ))
                    {
                        final boolean identical = entry.isStandard() == standard;
                        return identical;
                    }
                }
            }
            return m_synonyms.add( new Synonym( lang, value, standard ));
        }

        Set<String> getBaseCategories()
        {
            return Collections.unmodifiableSet( m_baseCatIds );
        }

        /**
         * Repeated IDs are absorbed by the set; whether the IDs exist is only checked later in
         * checkDescriptorReferences.
         */
        void addBaseCategory( final String catId )
        {
            assert catId != null;
            if( m_baseCatIds.isEmpty() )
            {
                m_baseCatIds = new SortedArraySet<>( 2 );
            }
            m_baseCatIds.add( catId );
        }
    }

    static final class Synonym
    {
        private final LanguageTag m_language;
        private final String m_value;
        private final boolean m_isStandard;

        Synonym( final LanguageTag lang, final String value, final boolean standard )
        {
            assert lang != null;
            assert value != null;
            m_language = lang;
            m_value = value;
            m_isStandard = standard;
        }

        LanguageTag getLanguage()
        {
            return m_language;
        }

        String getValue()
        {
            return m_value;
        }

        boolean isStandard()
        {
            return m_isStandard;
        }
    }

    /**
     * Named view with its own text and image and a map from root node ID to an order value.
     */
    static final class View
    {
        private final String m_name;
        private final int m_textId;
        private final int m_imageId;
        private final SparseIndexMap<Integer> m_rootNodeIds;

        View( final String name, final int textId, final int imageId )
        {
            assert name != null;
            assert textId >= 0;
            assert imageId >= 0;
            m_rootNodeIds = new SparseIndexMap<>();
            m_name = name;
            m_textId = textId;
            m_imageId = imageId;
        }

        String getName()
        {
            return m_name;
        }

        int getTextId()
        {
            return m_textId;
        }

        int getImageId()
        {
            return m_imageId;
        }

        /**
         * Returns root node IDs sorted by order value, with ties kept in map iteration order. When
         * the values already come in non-decreasing iteration order, the key set is returned as it
         * is; otherwise a sorted copy is built.
         */
        Collection<Integer> getOrderedRootNodeIds()
        {
            boolean isOrdered = true;
            {
                // Check whether the root nodes are already sorted by their order values.
                int last = -1;
                for( final var entry : m_rootNodeIds.entrySet() )
                {
                    final int order = entry.getValue();
                    if( order < last )
                    {
                        isOrdered = false;
                        break;
                    }
                    last = order;
                }
            }
            Collection<Integer> res;
            if( isOrdered )
            {
                res = m_rootNodeIds.keySet();
            }
            else
            {
                final SortedArrayMap<Long,Integer> ordered = new SortedArrayMap<>( m_rootNodeIds.size() );
                for( final var entry : m_rootNodeIds.entrySet() )
                {
                    // Packs the order value into the high 32 bits and the running count into the
                    // low bits, so keys sort by order first and position second. Example: orders
                    // 5, 2, 2 give keys 5<<32|0, 2<<32|1 and 2<<32|2, so the result lists the
                    // second, third and first node.
                    final long key = (long)entry.getValue() << 32 | ordered.size(); // Use running number as second order criterion.
                    ordered.put( key, entry.getKey() );
                }
                res = ordered.values();
            }
            return res;
        }

        /**
         * A negative order means append: the current root count is used, so consecutive appends
         * get 0, 1, 2 and so on. Returns false if the node was already a root, in which case its
         * order value is replaced.
         */
        boolean addRootNodeId( final int nodeId, /*opt*/ int order )
        {
            if( order < 0 )
            {
                order = m_rootNodeIds.size();
            }
            return m_rootNodeIds.put( nodeId, Integer.valueOf( order ) ) == null;
        }
    }

    /**
     * Data filled by one reader or holding the merged result; its maps are keyed by internal IDs
     * from the owning builder, and every ID request is forwarded to it.
     */
    final static class CatalogData
    {
        private final CatalogBuilder m_ocb;
        final LinkedHashMap<String,View> views;
        final SparseIndexMap<Node> nodes;
        final SparseIndexMap<Item> items;
        final SparseIndexMap<Text> texts;
        final SparseIndexMap<Image> images;
        final SparseIndexMap<Resource> resources;
        final LinkedHashMap<String,Descriptor> descriptors;

        private CatalogData( final CatalogBuilder ocb )
        {
            assert ocb != null;
            m_ocb = ocb;
            views = new LinkedHashMap<>();
            nodes = new SparseIndexMap<>();
            items = new SparseIndexMap<>();
            texts = new SparseIndexMap<>();
            images = new SparseIndexMap<>();
            resources = new SparseIndexMap<>();
            descriptors = new LinkedHashMap<>();
            // Predefined category descriptors.
            getDescriptor( "CAT_PRODUCT" ).setType( DescriptorType.Category );
            getDescriptor( "CAT_ENVIRONMENT" ).setType( DescriptorType.Category );
        }

        // Shares the given descriptor map instead of creating an own one.
        private CatalogData( final CatalogBuilder ocb, final LinkedHashMap<String,Descriptor> dscrs )
        {
            // Adds no predefined descriptors; when called from readCatalogs the shared map is the
            // builder's own, which the first constructor already seeded with them.
            assert ocb != null;
            assert dscrs != null;
            m_ocb = ocb;
            views = new LinkedHashMap<>();
            nodes = new SparseIndexMap<>();
            items = new SparseIndexMap<>();
            texts = new SparseIndexMap<>();
            images = new SparseIndexMap<>();
            resources = new SparseIndexMap<>();
            descriptors = dscrs;
        }

        int getUniqueInternalId()
        {
            return m_ocb.getUniqueInternalId();
        }

        int getInternalId( final Object key )
        {
            return m_ocb.getInternalId( key );
        }

        int lookupInternalId( final Object key )
        {
            return m_ocb.lookupInternalId( key );
        }

        short getNumericPackageId( final PackageId xid )
        {
            return m_ocb.getNumericPackageId( xid );
        }

        /**
         * Get-or-create: an unknown ID yields a new Undefined descriptor that is stored at once,
         * so merely referring to an ID registers it; checkDescriptorReferences later rejects any
         * reached descriptor that is still Undefined.
         */
        Descriptor getDescriptor( final String id )
        {
            Descriptor res = descriptors.get( id );
            if( res == null )
            {
                res = new Descriptor( id );
                descriptors.put( id, res );
            }
            return res;
        }

        /**
         * Descriptors are not merged here because reader data shares its descriptor map with the
         * target.
         */
        private void merge( final CatalogData src )
        {
            mergeViews( src.views );
            mergeIndexMap( nodes, src.nodes );
            mergeIndexMap( items, src.items );
            mergeIndexMap( texts, src.texts );
            mergeIndexMap( images, src.images );
            mergeIndexMap( resources, src.resources );
        }

        /**
         * Views are matched by name; an existing view keeps its own text and image, and the
         * source's root nodes are appended after the existing ones in the source's order. The
         * assert requires that no root node ID is present in both.
         */
        private void mergeViews( final Map<String,View> srcViews )
        {
            for( final View srcView : srcViews.values() )
            {
                final String srcName = srcView.getName();
                View dstView = views.get( srcName );
                if( dstView == null )
                {
                    dstView = new View( srcName, srcView.getTextId(), srcView.getImageId() );
                    views.put( srcName, dstView );
                }
                for( final int rootId : srcView.getOrderedRootNodeIds() )
                {
                    final boolean ok = dstView.addRootNodeId( rootId, -1 );
                    assert ok;
                }
            }
        }

        /**
         * The size check holds only when the two maps have no key in common; across readers, keys
         * come from the builder's shared ID counter.
         */
        private static <T> void mergeIndexMap( final SparseIndexMap<T> dstMap, final SparseIndexMap<T> srcMap )
        {
            final int oldSize = dstMap.size();
            dstMap.putAll( srcMap );
            final int newSize = dstMap.size();
            // Both maps must not share any keys.
            assert oldSize + srcMap.size() == newSize;
        }
    }

    private final IApplication m_app;
    private final ICatalogProfile m_catProf;
    private final IPackageProfile m_pkgProf;
    private final CatalogData m_data;
    /**
     * Next value handed out as internal ID, shared by keyed and unkeyed allocation.
     */
    private /*var*/ int m_nextInternalId;
    private final HashMap<Object,Integer> m_internalIds; // Use 'Object' as key type to allow storage of mixed ID types.
    /**
     * Index is the numeric package ID; position 0 holds null for unknown or undefined packages.
     */
    private final ArrayList<PackageId> m_pkgIdList;
    /**
     * PackageId to numeric ID, with alias entries pointing at the number of their canonical
     * package.
     */
    private final HashMap<PackageId,Short> m_pkgIdMap;
    /**
     * Numeric package ID to node name prefix, built by updatePrefixMap.
     */
    private final HashMap<Short,String> m_pkgIdToPrefix;
    /**
     * Program to the first package that used it, or to null once a second package with the same
     * program has been seen.
     */
    private final HashMap<String,PackageId> m_progToPkgId;

    CatalogBuilder( final IApplication app, final ICatalogProfile catProf )
    {
        assert app != null && catProf != null;
        m_app = app;
        m_catProf = catProf;
        m_pkgProf = catProf.getPackageProfile();
        // Created once; readCatalogs merges each reader's data into this instance.
        m_data = new CatalogData( this );
        m_nextInternalId = 1; // Reserve '0' as NO_ID.
        m_internalIds = new HashMap<>( 256 );
        m_pkgIdList = new ArrayList<>();
        m_pkgIdMap = new HashMap<>();
        m_pkgIdToPrefix = new HashMap<>();
        m_progToPkgId = new HashMap<>();
    }

    // ============================================= package methods ==================================================

    void readCatalogs( final List<CatalogReader> readers ) throws IOException, CatalogDataException
    {
        // Resets the ID tables so numbering restarts at 1 and numeric package 0 again means
        // unknown.
        m_nextInternalId = 1; // Reserve '0' as NO_ID.
        m_internalIds.clear();
        m_pkgIdList.clear();
        m_pkgIdList.add( null ); // Reserve '0' for unknown/undefined package.
        m_pkgIdMap.clear();
        m_pkgIdToPrefix.clear();
        m_progToPkgId.clear();
        // Each reader gets a fresh data object, so the merge can assert disjoint keys, while
        // descriptors build up in the shared map. The prefix map is updated after each reader, so
        // a later reader with the same program can still rewrite an earlier package's prefix.
        for( final var reader : readers )
        {
            final var data = new CatalogData( this, m_data.descriptors );
            reader.readCatalog( data );
            m_data.merge( data );
            updatePrefixMap( reader );
        }
        // These steps need every reader done: the descriptor check sees all items, and prefixes
        // are final only after the last updatePrefixMap. Node names and external IDs are both
        // rewritten from that final prefix map.
        checkDescriptorReferences();
        addNodeNamePrefixes();
        fixExternalIdPrefixes();
    }

    CatalogData getData()
    {
        return m_data;
    }

    List<PackageId> getPackageIds()
    {
        return Collections.unmodifiableList( m_pkgIdList );
    }

    // ================================================ private methods ================================================

    private int getUniqueInternalId()
    {
        // Returns the current counter value and advances it, with no key stored.
        return m_nextInternalId++;
    }

    private int getInternalId( final Object key )
    {
        // Stable ID per key: the first request allocates, later requests with an equal key return
        // the same number. Keys of different types draw from one counter, so IDs from different
        // key types do not overlap.
        Integer id = m_internalIds.get( key );
        if( id == null )
        {
            id = m_nextInternalId++;
            m_internalIds.put( key, id );
        }
        return id;
    }

    private int lookupInternalId( final Object key )
    {
        // Unlike getInternalId this never allocates; an unknown key yields 0, the reserved no-ID
        // value.
        final Integer id = m_internalIds.get( key );
        return id != null ? id.intValue() : 0;
    }

    /**
     * Maps a package to its position in m_pkgIdList, allocating on first use. Aliases resolve
     * through the package profile to their canonical package, and both keys then share one number.
     * Example: with only the reserved entry in the list, asking for alias A of canonical C adds C
     * at 1 and maps both A and C to 1; a later request for C returns 1 from the cache.
     */
    private short getNumericPackageId( final PackageId xid )
    {
        if( xid == null )
        {
            // Undefined/unknown package.
            return 0;
        }
        Short res = m_pkgIdMap.get( xid );
        if( res != null )
        {
            return res;
        }
        try
        {
            final PackageId canX = m_pkgProf.getPackage( xid ).getPackageId();
            if( canX.equals( xid ))
            {
                res = (short)m_pkgIdList.size();
                m_pkgIdList.add( canX );
                m_pkgIdMap.put( canX, res );
            }
            else
            {
                // Follow alias.
                res = m_pkgIdMap.get( canX );
                if( res == null )
                {
                    res = (short)m_pkgIdList.size();
                    m_pkgIdList.add( canX );
                    m_pkgIdMap.put( canX, res );
                }
                m_pkgIdMap.put( xid, res );
            }
        }
        catch( final PackageNotFoundException e )
        {
            // Even though, give the package a numeric ID.
            res = (short)m_pkgIdList.size();
            // A package the profile cannot find still gets the next number under its own ID, so
            // its reader can go on.
            m_pkgIdList.add( xid );
            m_pkgIdMap.put( xid, res );
        }
        return res;
    }

    /**
     * Checks descriptors reachable from items breadth-first through base categories, then rejects
     * cycles and drops unreached descriptors. queue is the set of visited IDs, cats the work list,
     * and edges holds base-to-derived pairs.
     */
    private /*throws*/ void checkDescriptorReferences() throws CatalogDataException
    {
        final Map<String,Descriptor> descriptors = m_data.descriptors;
        final var queue = new HashSet<String>( descriptors.size() );
        // Check 'Item.descriptorIds'.
        for( final Item item : m_data.items.values() )
        {
            for( final String dscrId : item.getDescriptorIds() )
            {
                if( descriptors.containsKey( dscrId ))
                {
                    queue.add( dscrId );
                }
                else
                {
                    throw new CatalogDataException( "catalog item '%s' uses undefined descriptor ID '%s'", //NON-NLS
                                                    item.getExternalId(), dscrId );
                }
            }
        }
        // Start category graph traversal with unique '(flat) descriptor IDs', brought in by items.
        final var edges = new ArrayList<Pair<String,String>>();
        // Indirectly contained '(hierarchical) category IDs' are unique due to implicit hash set char of graph.
        final var cats = new ArrayDeque<String>( queue );
        for( String dscrId; (dscrId = cats.poll()) != null; )
        {
            final Descriptor dscr = descriptors.get( dscrId );
            final DescriptorType type = dscr.getType();
            // Descriptors created only by reference through getDescriptor are still Undefined and
            // fail here.
            if( type == DescriptorType.Undefined )
            {
                throw new CatalogDataException( "descriptor '%s' has no type (not found in 'Descriptor' table)", dscrId );
            }
            // Check 'Descriptor.baseCategoryIds'.
            final var baseCatIds = dscr.getBaseCategories();
            if( !baseCatIds.isEmpty() )
            {
                if( type != DescriptorType.Category )
                {
                    throw new CatalogDataException( "descriptor '%s' of type '%s' can't have a base category", //NON-NLS
                                                    dscrId, dscr.getType() );
                }
                for( final String baseCatId : baseCatIds )
                {
                    final Descriptor baseCat = descriptors.get( baseCatId );
                    if( baseCat == null )
                    {
                        throw new CatalogDataException( "category '%s' has undefined base category '%s'", dscrId, baseCatId );
                    }
                    final DescriptorType baseType = baseCat.getType();
                    // An Undefined base passes this test, but it is queued and then fails the type
                    // check above when it is polled.
                    if( baseType != DescriptorType.Category && baseType != DescriptorType.Undefined )
                    {
                        throw new CatalogDataException( "base category descriptor '%s' has wrong type '%s'", baseCatId, baseCat.getType() ); //NON-NLS
                    }
                    // Only unvisited IDs are queued, so each descriptor is processed once even
                    // when several categories share it, while an edge is still recorded for every
                    // link.
                    if( queue.add( baseCatId ))
                    {
                        cats.add( baseCatId );
                    }
                    edges.add( new Pair<>( baseCatId, dscrId ));
                }
            }
        }
        final List<Pair<String,String>> loop = Algorithm.gTopologicalSort( edges, null );
        if( !loop.isEmpty() )
        {
            // A non-empty result describes a cycle; report its first edge.
            final var first = loop.get( 0 );
            final String cat1 = first.getFirst();
            final String cat2 = first.getSecond();
            throw new CatalogDataException( "cycle in category graph (%s -> %s)", //NON-NLS
                                            cat1, cat2 );
        }
        // Remove descriptors not reached from any catalog item.
        for( final var iter = descriptors.values().iterator(); iter.hasNext(); )
        {
            // The predefined categories are removed as well when no item reaches them.
            final Descriptor dscr = iter.next();
            if( !queue.contains( dscr.getId() ))
            {
                iter.remove();
            }
        }
    }

    /**
     * Gives a reader's package the name prefix of program plus delimiter. When a second package
     * with the same program arrives, the first package's prefix and the new one both get the
     * manufacturer and an underscore in front, and the program's entry becomes null so later
     * packages only set their own. Example: packages of manufacturers A and B with program P get
     * A_P and B_P, each followed by the delimiter.
     */
    private void updatePrefixMap( final CatalogReader reader )
    {
        final PackageId pkgId = reader.getPackage().getPackageId();
        final short cpkgId = getNumericPackageId( pkgId );
        final String prog = pkgId.getProgram();
        final String prefix = prog + reader.getNodeNameDelimiter();
        if( !m_progToPkgId.containsKey( prog ))
        {
            m_pkgIdToPrefix.put( cpkgId, prefix );
            m_progToPkgId.put( prog, pkgId );
        }
        else
        {
            // Program used by several packages: prefix with the manufacturer as well.
            final PackageId op = m_progToPkgId.get( prog );
            // null means the earlier package was already rewritten by a previous clash.
            if( op != null )
            {
                final short ocpkgId = getNumericPackageId( op );
                m_pkgIdToPrefix.put( ocpkgId, op.getManufacturer() + '_' + prefix );
                m_progToPkgId.put( prog, null );
            }
            m_pkgIdToPrefix.put( cpkgId, pkgId.getManufacturer() + '_' + prefix );
        }
    }

    /**
     * Only root nodes, those with parent 0, are renamed; proxies take the package from their item,
     * folders carry it themselves, and any other node type throws an AssertionError.
     */
    private void addNodeNamePrefixes()
    {
        for( final Node node : m_data.nodes.values() )
        {
            if( node.getParentId() == 0 ) // Root node.
            {
                // No proper package ID available yet, get it from node/item.
                final short cpkgId;
                switch( node.getType() )
                {
                    case CatItemProxy:
                    {
                        final int iid = node.getItemId();
                        final Item item = m_data.items.get( iid );
                        cpkgId = item.getCatalogPackageId();
                        break;
                    }
                    case Folder:
                    {
                        final FolderNode fn = (FolderNode)node;
                        cpkgId = fn.getCatalogPackageId();
                        break;
                    }
                    default:
                        throw new AssertionError( node.getType() );
                }
                // Add prefix to label to clearly indicate catalog membership.
                final String prefix = m_pkgIdToPrefix.get( cpkgId ); // Might be 'null'.
                node.addNodeNamePrefix( prefix );
            }
        }
    }

    /**
     * Collects packages whose prefix, cut by its last character, is not a program key, which are
     * the manufacturer-qualified ones when the delimiter is one character. It then rewrites the
     * part before the first '/' of the external IDs of their folder nodes and items to that cut
     * prefix; proxy nodes report package 0 and keep their IDs.
     */
    private void fixExternalIdPrefixes()
    {
        final var oldToNewPrefix = new SparseIndexMap<String>(); // Key is numeric package ID.
        for( final Map.Entry<Short,String> entry : m_pkgIdToPrefix.entrySet() )
        {
            final short cpkgId = entry.getKey();
            final String prefix1 = entry.getValue(); // Last character is a delimiter.
            final String prefix2 = prefix1.substring( 0, prefix1.length() - 1 );
            if( !m_progToPkgId.containsKey( prefix2 ))
            {
                oldToNewPrefix.put( cpkgId, prefix2 );
            }
        }
        if( !oldToNewPrefix.isEmpty() )
        {
            for( final Node node : m_data.nodes.values() )
            {
                final short cpkgId = node.getCatalogPackageId();
                if( cpkgId != 0 )
                {
                    final String prefix = oldToNewPrefix.get( cpkgId );
                    if( prefix != null )
                    {
                        final String xid = node.getExternalId();
                        final int pos = xid.indexOf( '/' );
                        // Keeps the '/' and everything after it. Example: with prefix B_P, an
                        // external ID P/42 becomes B_P/42.
                        node.setExternalId( prefix + xid.substring( pos ));
                    }
                }
            }
            for( final Item item : m_data.items.values() )
            {
                final String prefix = oldToNewPrefix.get( item.getCatalogPackageId() );
                if( prefix != null )
                {
                    final String xid = item.getExternalId();
                    final int pos = xid.indexOf( '/' );
                    item.setExternalId( prefix + xid.substring( pos ));
                }
            }
        }
    }
}
