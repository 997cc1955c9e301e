// Thread class to handle mouse click event.
//
class FileMouseClickThread extends Thread
{
    FileControl m_file;
    Item m_item;
    int m_x;
    int m_y;

    public FileMouseClickThread(FileControl file, Item item, int x, int y)
    {				
        m_file = file;
        m_item = item;
        m_x = x;
        m_y = y;
        // Disabled in the constructor, on the event thread before start, so input is blocked
        // immediately.
        NifAppView.m_button.m_enabled = false;
    }				
    // Handle the click, then re-enable the buttons.
    public void run()
    {	
        m_file.mouseClickHandler(m_item, m_x, m_y);

        // Input is accepted again only after the handler returns.
        NifAppView.m_button.m_enabled = true;
    }
}
