import java.util.Enumeration;
import java.util.Vector;

/**
 * A folder of the tree: its folders and its files are kept apart, each in the order they were
 * added. Only an expanded folder shows its folders in the tree.
 */
public class FolderItem extends Item {

    private Vector m_folders = new Vector();
    private Vector m_files = new Vector();
    private boolean m_expanded = false;

    public FolderItem(String title) {
	super(title);
	m_isFile = false;
    }

    /** The folders in this folder. */
    public Enumeration elements() {
	return m_folders.elements();
    }

    /** The files in this folder. */
    public Enumeration files() {
	return m_files.elements();
    }

    public boolean isExpanded() {
	return m_expanded;
    }

    public void expand(boolean expanded) {
	m_expanded = expanded;
    }

    /**
     * True when neither this folder nor any folder below it holds a file, so that it may be
     * deleted.
     */
    public boolean isEmptyNoFiles() {
	if (!m_files.isEmpty()) {
	    return false;
	}
	for (Enumeration e = elements(); e.hasMoreElements();) {
	    if (!((FolderItem) e.nextElement()).isEmptyNoFiles()) {
		return false;
	    }
	}
	return true;
    }

    public void add(Item item) {
	item.m_parent = this;
	(item.m_isFile ? m_files : m_folders).addElement(item);
    }

    public void remove(Item item) {
	(item.m_isFile ? m_files : m_folders).removeElement(item);
    }
}
