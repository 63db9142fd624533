/*
 * Locates a folder in the object store's folder tree by path, by id, or both, and reports how the
 * two agree. eval takes the path and id from its first two arguments, treating the text "null" as
 * absent, and stores the given ones in a scratch MapElem. It then walks the tree from the root
 * returned by the GetFolders rule through findInChildren, which records matches in the same map.
 * Finally eval reads the matches back and picks one of five outcomes, returning a map with id,
 * path and/or a message list.
 */
package action.rules;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

import java.util.Enumeration;

import logging.Severity;
import logging.log;

public class AsFindFolder extends OperationElem
{
    public Element eval ( Element env, ListElem args )
    {
        MapElem fileMap = new MapElem();

        String inPath = args.getChild(0).stringValue();
        String inId = args.getChild(1).stringValue();
        log.write("action.sourceList", Severity.INFORMATION, "AsFindFolder() - inPath="+inPath+", inId="+inId);

        // The literal text "null" stands for no value; only real values are put in fileMap, and
        // findInChildren checks for those keys to decide what to match.
        if (inPath.equals("null"))
        {
            inPath = null;
        }
        else
        {
            fileMap.addChild("inPath", new StringElem(inPath));
        }

        if (inId.equals("null"))
        {
            inId = null;
        }
        else
        {
            fileMap.addChild("inId", new StringElem(inId));
        }

        // The root id is read from the rule's StringElem result, and the path starts empty so that
        // top-level folders get bare names.
        Element fsRootDir = ObjectStore.callRule("GetFolders", new ListElem());
        String path = "";
        findInChildren(fileMap, ((StringElem)fsRootDir).stringValue(), path);

        // Now examine the results in the fileMap.
        MapElem returnData = new MapElem();
        // getChild throws when a key was never recorded, so each swallowed exception leaves its
        // variable null, meaning not found.
        String foundPathAt = null;
        try
        {
            foundPathAt = fileMap.getChild("foundPathAt").stringValue();
        }
        catch(Exception e) {}
        String foundIdAt = null;
        try
        {
            foundIdAt = fileMap.getChild("foundIdAt").stringValue();
        }
        catch(Exception e) {}
        String foundPathAtId = null;
        try
        {
            foundPathAtId = fileMap.getChild("foundPathAtId").stringValue();
        }
        catch(Exception e) {}

        if ((foundPathAt != null) && (foundIdAt != null))
        {
            // Both found at the same location means the stored path and id still agree.
            if (foundPathAt.equals(foundIdAt))
            {
                log.write("action.sourceList", Severity.INFORMATION, "AsFindFolder() - found name and id at same location, "+foundPathAt);
                returnData.add("id", inId);
                returnData.add("path", inPath);
            }
            else
            {
                log.write("action.sourceList", Severity.INFORMATION, "AsFindFolder() - found name and id but at different locations");
                // Conflict message: for example, a path A\B found at one folder while the id sits
                // at A\C gives pathIdConflict, A\B, A\C, A\B.
                ListElem message = new ListElem();
                message.add("pathIdConflict");
                message.add(inPath);
                message.add(foundIdAt);
                message.add(inPath);
                returnData.addChild("message", message);
            }
        }
        else if (foundIdAt != null)
        {
            // Only the id matched, which also covers a null path; the returned path is where the
            // id now sits, so an id found at Docs\New gives path Docs\New.
            log.write("action.sourceList", Severity.INFORMATION, "AsFindFolder() - found id only at "+foundIdAt);
            returnData.add("id", inId);
            returnData.add("path", foundIdAt);
        }
        else if (foundPathAt != null)
        {
            // Only the path matched, which also covers a null id; the id is taken from the folder
            // found at that path, and the message asks for the entry to be removed and added
            // again.
            log.write("action.sourceList", Severity.INFORMATION, "AsFindFolder() - found name only at "+foundPathAt);
            returnData.add("id", foundPathAtId);
            returnData.add("path", inPath);
            ListElem message = new ListElem();
            message.add("deleteAndAddBack");
            message.add(inPath);
            message.add(inPath);
            returnData.addChild("message", message);
        }
        else if ((inPath == null) && (inId == null))
        {
            // Nothing was specified, so there is nothing to report.
        }
        else
        {
            // Something was asked for but nothing matched, including when only one of path or id
            // was given.
            log.write("action.sourceList", Severity.INFORMATION, "AsFindFolder() - found neither the name nor the id");
            ListElem message = new ListElem();
            message.add("deleted");
            message.add(inPath);
            returnData.addChild("message", message);
        }
        return returnData;
    }

    /**
     * This method recursively traverses the folder hierarchy looking for either an entry
     * with an id matching the one we are looking for or a path matching the one we are
     * looking for.  When found, the id and/or path is added to the fileMap.
     */
    private void findInChildren(
        MapElem fileMap,
        String id,
        String path)
    {
        try
        {
            // First get the child folders of this folder.
            ListElem folderList = (ListElem)ObjectStore.callMethod(id, "getFolders", new ListElem());
            // Children are ids; each one is resolved to a name through getName.
            Enumeration folderListChildren = folderList.getChildren();

            // Next, go through all children and recursively find their children.
            while (folderListChildren.hasMoreElements())
            {
                StringElem se = (StringElem)folderListChildren.nextElement();
                String childId = se.stringValue();

                // Get the name of the folder/file and update the path accordingly.
                String childName = ((StringElem)ObjectStore.callMethod(childId, "getName", new ListElem())).stringValue();
                String childPath = "";
                // Paths join names with a backslash: a child Reports under Docs gives
                // Docs\Reports, while a child of the root is just its name. Matching below is
                // exact string equality, so case and separators must match what eval received.
                if (path.equals("")) childPath = childName;
                else childPath = path + "\\" + childName;

                if (fileMap.hasChild("inId") == true)
                {
                    String inId = fileMap.getChild("inId").stringValue();
                    if (childId.equals(inId))
                    {
                        fileMap.addChild("foundIdAt", new StringElem(childPath));
                    }
                }

                if (fileMap.hasChild("inPath") == true)
                {
                    String inPath = fileMap.getChild("inPath").stringValue();
                    if (childPath.equals(inPath))
                    {
                        fileMap.addChild("foundPathAt", new StringElem(childPath));
                        fileMap.addChild("foundPathAtId", new StringElem(childId));
                    }
                }

                // If we have found BOTH the path and the id then we can stop now.
                if ((fileMap.hasChild("foundPathAt") == true) && (fileMap.hasChild("foundIdAt") == true))
                {
                    // Finished - no need to keep recursing all these children.
                }
                else
                {
                    // Descent is skipped only below this child once both keys exist; the loop
                    // still visits the remaining siblings and callers continue their own loops.
                    // When only one of path or id was given, that condition never holds, so the
                    // whole tree is walked.
                    findInChildren(fileMap, childId, childPath);
                }
            }
        }
        catch (Exception e)
        {
            // An exception ends the loop at this level only; a recursive call catches its own, so
            // a failing subtree is logged and the parent moves on to its next child.
            log.write("action", Severity.WARNING, "Exception in AsFindFolder.findInChildren():", e);
        }
    }

    /**
     * Holds no state; the ListElem constructor ignores its argument.
     */
    public AsFindFolder() {}

    public AsFindFolder(ListElem args) {}

}
