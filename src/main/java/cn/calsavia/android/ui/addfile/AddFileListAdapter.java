/*
 * Lists one storage folder as RecyclerView rows so the user can open subfolders and tick e-book
 * files (.mobi, .epub, .azw, .azw3), then delete them or copy them into app storage as shelf
 * records in the Room database. initView sets the root to external storage and installs a click
 * listener that opens folders. initDir(String) reads the folder, sorts it with FileSorter and
 * refills list_addfile, which every other method reads; back climbs toward the root. Each
 * AddFileModel's isCheck holds the selection, and checkBook compares file names with the database
 * to mark books already shelved unless uptype is "disk".
 */
package cn.calsavia.android.ui.addfile;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.MyApplication;
import cn.calsavia.android.R;
import cn.calsavia.android.bean.Constants;
import cn.calsavia.android.roomdb.AppDatabase;
import cn.calsavia.android.roomdb.entity.BookInfo;
import cn.calsavia.android.util.BookUtils;
import cn.calsavia.android.util.FileUtil;

import com.blankj.utilcode.util.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class AddFileListAdapter extends RecyclerView.Adapter<AddFileListAdapter.AddFileViewHolder> {
    /**
     * Taken from MyApplication in the constructor; every bookInfoDao call here runs on the calling
     * thread.
     */
    private AppDatabase appDatabase;
    /**
     * FileSorter.compare sorts by name for 0 and by time for 2; any other value, including
     * FILTER_TYPE, sorts by extension.
     */
    public static int FILTER_NAME=0;
    public static int FILTER_TIME=2;
    
    public static int FILTER_TYPE=1;
    /**
     * Only the value "disk" is tested; any other value makes binding and selectAll hide and skip
     * books already on the shelf.
     */
    private String uptype="";//是否在上传,上传时不检查是否存在
    
    
    public int filter_type=FILTER_NAME;
    /**
     * Reloads the current folder so the new order shows at once; path is null until initView has
     * run.
     */
    public void setFilterType(int type) {
        filter_type=type;
        initDir(path);
    }
    /**
     * Called from a row's checkbox with the full current selection.
     */
    private OnSelectListener onSelectListener;

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }
    /**
     * Acts as a toggle over book files only, ignoring folders and books already on the shelf
     * (shown without a checkbox, unless uploading to the disk). If any file is unchecked, all
     * become checked. Only when every file was already checked are all cleared. For example, 1 of
     * 3 checked becomes 3 of 3, and 3 of 3 becomes 0.
     */
    public void selectAll() {
        // Set to 1 when an eligible file was already ticked.
        int hasCheckfalse=0;
        // Counts eligible files that this pass newly ticked.
        int noCheckfalse=0;
        for(int i=0; i<list_addfile.size(); i++) {
            AddFileModel addFileModel = list_addfile.get(i);
            if(addFileModel.type==0&&(uptype.equals("disk")||!checkBook(new File(addFileModel.path).getName()))) {
                if(addFileModel.isCheck==false) {
                    addFileModel.isCheck=true;
                    noCheckfalse++;
                }else {
                    hasCheckfalse=1;
                }
            }
        }
        // Nothing newly ticked but something already ticked means every eligible file was ticked,
        // so the pass clears them; with no eligible files neither branch runs.
        if(noCheckfalse==0) {
            if(hasCheckfalse==1) {
                for(int i=0; i<list_addfile.size(); i++) {
                    AddFileModel addFileModel = list_addfile.get(i);
                    // The clearing pass tests only the row type, not shelf state.
                    if(addFileModel.type==0) {
                        if(addFileModel.isCheck==true) {
                            addFileModel.isCheck=false;
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }
    
    /**
     * Builds a new list of ticked file rows in display order; folder rows (type 1) are never
     * included.
     */
    public List<AddFileModel> getSelect() {
        
        List<AddFileModel> addfilelist=new ArrayList<AddFileModel>();
        
        for(int i=0; i<list_addfile.size(); i++) {
            AddFileModel addFileModel = list_addfile.get(i);
            if(addFileModel.type==0) {
                if(addFileModel.isCheck==true) {
                    addfilelist.add(addFileModel);
                }
            }
        }
        
        return  addfilelist;
    }
    
    
    
    /**
     * Asks for confirmation first; on confirm it deletes each selected path, ignoring the boolean
     * that File.delete returns, then reloads the folder.
     */
    public void deleteBtn() {
        List<AddFileModel> addfilelist=getSelect();
        if(addfilelist.size()==0) {
            ToastUtils.showShort("请先选择文件");
        }else {

            // The dialog is built on the adapter's context, so that context must be able to host
            // an AppCompat dialog.
            new AlertDialog.Builder(context)
                    .setTitle("提示")
                    .setMessage("确定要删除这"+addfilelist.size()+"个文件吗？")
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            for(int i=0; i<addfilelist.size();i++) {
                                AddFileModel addFileModel= addfilelist.get(i);
                                try {
                                    File file = new File(addFileModel.path);
                                    file.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Rebuilding the rows drops the deleted files and also resets every
                            // isCheck, since new models are created.
                            initDir(path);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create()
                    .show();
            
        }
    }
    
    /**
     * Copies each selected file through addBook; the toast reports the number of selected files.
     * Ticks stay set, but rebinding after each addBook hides the checkbox of newly shelved books.
     */
    public void  addBookBtn() {
        List<AddFileModel> addfilelist=getSelect();
        if(addfilelist.size()==0) {
            ToastUtils.showShort("请先选择书籍");
        }else {
            
            for(int i=0; i<addfilelist.size();i++) {
                AddFileModel addFileModel= addfilelist.get(i);
                
                
                File file = new File(addFileModel.path);
                addBook(file);
                
                
            }

            ToastUtils.showShort(addfilelist.size()+"本书成功加入书架");
            
            
        }
    }
    
    
    /**
     * Used for the delete dialog and for the app's private files directory in addBook.
     */
    Context context;
    /**
     * Loads no folder; initDir() or initView must run before rows exist.
     */
    public AddFileListAdapter(Context context) {
        super();
        this.context=context;
        appDatabase= MyApplication.getAppDatabase();
    }
    
    
    /**
     * The folder being shown; at the root it ends with a separator.
     */
    String path;
    /**
     * The root folder; back never climbs above it.
     */
    String initPath;
    /**
     * Restarts browsing at the root through initView.
     */
    public void initDir() {
        initView();
    }
    /**
     * Copies in 1444-byte chunks and overwrites newPath. The equal-path check matters because
     * opening the output stream would truncate the source before it is read. Errors are printed
     * and swallowed, so callers must verify the copy themselves.
     */
    public static void copyFile(File oldPath, File newPath) {
        String oldPathStr = oldPath.getAbsolutePath();
        String newPathStr = newPath.getAbsolutePath();
        if(oldPathStr.equals(newPathStr)) {
            return;
        }
        try {
            int byteread = 0;
            if (oldPath.isFile()) { //文件存在时
                try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                byte[] buffer = new byte[1444];
                while ( (byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }
                fs.flush();
                }
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
    }
    /**
     * The copy goes to files dir + BOOK_DOWNLOAD_PATH + the source file name, so a second book
     * with the same name overwrites the first copy.
     */
    public void addBook(File file) {
        String newppath=context.getFilesDir().getAbsolutePath()+Constants.BOOK_DOWNLOAD_PATH+File.separator+file.getName();
        
        copyFile(file,new File(newppath));
        // Detects a failed copy: File.length is 0 for a missing file, so a 2 MB source whose copy
        // never happened gives 0 != 2 MB and the book is not recorded.
        if(new File(newppath).length()!=file.length()) {
            return;
        }
        
        BookInfo bookInfo=BookUtils.getBookInfoFromFile(context,newppath);
        // Falls back to the file name, extension included, when the book yields no title.
        if(bookInfo.getTitle()==null||bookInfo.getTitle().length()==0)
        {
            bookInfo.setTitle(file.getName());
        }
        // Rebinding lets checkBook mark the new book as shelved.
        appDatabase.bookInfoDao().insert(bookInfo);
        notifyDataSetChanged();
    }
    /**
     * Matches only the last path segment, so a shelved book with the same name from any folder
     * counts. It reads the whole table on each call, and binding calls it once per visible file
     * row.
     */
    public boolean checkBook(String name) {
        List<BookInfo> bookInfoList=appDatabase.bookInfoDao().getAllBookInfo();
        for(int i=0;i<bookInfoList.size();i++) {
            BookInfo bookInfo=bookInfoList.get(i);
            System.out.println("路径 "+bookInfo.getPath());
            System.out.println("标题："+bookInfo.getTitle());
            System.out.println("id："+bookInfo.getId());
            File file=new File(bookInfo.getPath());
            if(file.getName().equals(name)) {
                return  true;
            }
        }
        
        return  false;
    }
    /**
     * Resets browsing to the external storage root and replaces any item-click listener set
     * before; only folder rows react to clicks.
     */
    public void initView() {
        path=Environment.getExternalStorageDirectory().toString() + File.separator;
        initPath=path;

        List<BookInfo> bookInfoList=appDatabase.bookInfoDao().getAllBookInfo();
        for(int i=0; i<bookInfoList.size(); i++) {
            BookInfo bookInfo=bookInfoList.get(i);



            System.out.println("路径：。。"+bookInfo.getPath());
            System.out.println("id：。。"+bookInfo.getId());
            System.out.println("标题：。。"+bookInfo.getTitle());
        }


        initDir(path);
        setOnItemFileClickListener(new OnItemFileClickListener() {
            @Override
            public void onItemFileClick(AddFileModel addfilemodel,int position) {
                
                if(addfilemodel.type==1) {
                    // path is updated before reloading so back and later reloads use the new
                    // folder.
                    path=addfilemodel.path;
                    initDir(addfilemodel.path);
                }
                
                
            }
        });


        
    }
    /**
     * Compares string lengths: with root "/storage/emulated/0/" (20 chars) and path ".../0/Books"
     * (25), getParent gives "/storage/emulated/0" (19), which is shorter than the root, so the
     * next call returns false and the caller handles back itself.
     */
    public boolean back() {
        if(path.length()>initPath.length()) {
            path=new File(path).getParent();
            initDir(path);
            return  true;
        }else {
            return false;
        }
    }
    /**
     * Rows behind the RecyclerView, rebuilt on each initDir(String).
     */
    ArrayList<AddFileModel> list_addfile=new ArrayList<AddFileModel>();
    /**
     * An unreadable path, a non-folder or an empty folder yields an empty list, since listFiles
     * returns null or an empty array.
     */
    public void initDir(String path) {

        clear();
        List<File> list=new ArrayList<File>();
        File[] mFiles = new File(path).listFiles();
        // The sort order is fixed from filter_type at this point.
        FileSorter comparator=new FileSorter(filter_type);
        if(mFiles==null||mFiles.length==0) {
            notifyDataSetChanged();
            return ;
        }
        TreeSet<File> treeSet=new TreeSet<File>(new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                int result=comparator.compare(f1, f2);
                // A TreeSet drops elements that compare as 0, so the File.compareTo tie-break
                // keeps both "A.epub" and "a.epub", which the sorter treats as equal after
                // lowercasing.
                return result!=0?result:f1.compareTo(f2);
            }
        });
        
        Collections.addAll(treeSet,mFiles);
        for (File itemfile:treeSet) {
            list.add(itemfile);
        }
        
        
        
        for(int i=0; i<list.size(); i++) {
            File itemfile=list.get(i);
            // addFile filters and notifies the view once per entry.
            addFile(itemfile);
            
        }
        
        
    }
    
    
    
    public void clear() {
        list_addfile.clear();
    }
    /**
     * Skips hidden folders. For files, the rule pointIndex > 0 drops names such as ".epub" and
     * names with no dot. The extension match is case-sensitive, so "Book.EPUB" is not listed. For
     * "novel.azw3", pointIndex is 5 and the title is "novel".
     */
    public void addFile(File itemfile) {
        if(itemfile.isDirectory()) {
            if(itemfile.getName().startsWith(".")) {
                return ;
            }
        }
        AddFileModel addFileModel=new AddFileModel();
        if(itemfile.isDirectory()) {
            addFileModel.path=itemfile.getAbsolutePath();
            addFileModel.title=itemfile.getName();
            addFileModel.type=1;
            list_addfile.add(addFileModel);
        }else {
            addFileModel.type=0;
            int pointIndex=itemfile.getName().lastIndexOf('.');
            if(pointIndex>0) {
                String fileType=itemfile.getName().substring(pointIndex);
                
                if(fileType.equals(".mobi")||fileType.equals(".epub")||fileType.equals(".azw")||fileType.equals(".azw3")) {
                    addFileModel.title=itemfile.getName().substring(0, pointIndex);
                    addFileModel.path=itemfile.getAbsolutePath();
                    list_addfile.add(addFileModel);
                }
                
            }
        }
        
        
        // Notifies even when the entry was skipped.
        notifyDataSetChanged();
    }
    
    
    
    @NonNull
    @Override
    public AddFileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v_item= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file,parent,false);
        return new AddFileViewHolder(v_item);
    }
    OnItemFileClickListener onItemFileClickListener;
    public void setOnItemFileClickListener(OnItemFileClickListener l) {
        onItemFileClickListener=l;
        
    }

   /**
    * Every visual state is reset on each bind because holders are reused between folder and file
    * rows.
    */
   @Override
    public void onBindViewHolder(@NonNull AddFileViewHolder holder, int position) {
        AddFileModel addfilemodel=list_addfile.get(position);
        File file=new File(addfilemodel.path);
        holder.layout_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(v.getContext(),"onLCi",Toast.LENGTH_SHORT).show();
                if(onItemFileClickListener!=null) {
                    onItemFileClickListener.onItemFileClick(addfilemodel,position);
                }
                
            }
        });
        
// Detached first so that setChecked below cannot fire the listener left by the row this holder
// showed before and change that other model.
holder.item_check_file.setOnCheckedChangeListener(null);
holder.item_check_file.setVisibility(View.VISIBLE);
holder.item_text_bookstate.setVisibility(View.GONE);
        // Branches on the file system at bind time rather than on the model type.
        if(file.isDirectory()) {
            holder.item_layout_file.setVisibility(View.GONE);
            holder.item_layout_folder.setVisibility(View.VISIBLE);
            
            holder.item_text_title_folder.setText(addfilemodel.title);
            
            // list() is null for folders that cannot be read
            String[] children=file.list();
            // Counts every entry, hidden ones included.
            holder.item_text_folder_filenum.setText((children==null?0:children.length)+"个文件/文件夹");
        }else {
            holder.item_layout_file.setVisibility(View.VISIBLE);
            holder.item_layout_folder.setVisibility(View.GONE);
            
            holder.item_text_title_file.setText(addfilemodel.title);
            
            holder.item_check_file.setChecked(addfilemodel.isCheck);

            if(uptype.equals("disk")) {  //在上传时不检查书架是否存在
                
            }else {
                if(checkBook(new File(addfilemodel.path).getName())) {
                    holder.item_text_bookstate.setVisibility(View.VISIBLE);
                    holder.item_check_file.setVisibility(View.GONE);
                }
            }

            // Stores the tick on the model, reports the full selection, then rebinds all rows.
            holder.item_check_file.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    addfilemodel.isCheck=b;
                    if(onSelectListener!=null) {
                        onSelectListener.onSelectFile(getSelect());
                    }
                    notifyDataSetChanged();
                }
            });
            int pointIndex=file.getName().lastIndexOf('.');
            if(pointIndex>0) {
                // Shows the extension with its dot, such as ".epub".
                holder.item_text_filetype.setText(file.getName().substring(pointIndex));
            }
            
            
            holder.item_text_filesize.setText(""+FileUtil.getPrintSize(file.length()));
            
            
            try {
                // On API 26+ it shows the NIO creation time; on earlier versions it shows the
                // last-modified time. Both are formatted as yyyy/MM/dd in the default time zone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                    FileTime fileTime = attrs.creationTime();
                    Date d = new Date(fileTime.toMillis());
                    SimpleDateFormat myFmt = new SimpleDateFormat("yyyy/MM/dd");
                    System.out.println("File creation date: " + myFmt.format(d));

                    holder.item_text_datetime.setText(myFmt.format(d));
                }else {
                    long time=file.lastModified();
                    Date d = new Date(time);
                    SimpleDateFormat myFmt = new SimpleDateFormat("yyyy/MM/dd");
                    System.out.println("File lastModified date: " + myFmt.format(d));
                    holder.item_text_datetime.setText(myFmt.format(d));
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            
            
            
            
        }
        
        
        
      }

    @Override
    public int getItemCount() {
        return  list_addfile.size();
    }
    /**
     * Looks up each child view once per inflated row.
     */
    public class AddFileViewHolder extends RecyclerView.ViewHolder{
        public RelativeLayout item_layout_file;
        public TextView item_text_title_file;
        public TextView item_text_filetype;
        public TextView item_text_filesize;
        public TextView item_text_datetime;
        public CheckBox item_check_file;
        public TextView item_text_bookstate;
        public RelativeLayout item_layout_folder;
        public TextView item_text_title_folder;
        public TextView item_text_folder_filenum;
        public ImageView item_img_folder;
        public View layout_root;
        public AddFileViewHolder(@NonNull View itemView) {
            super(itemView);
            layout_root=itemView;
            item_layout_file=itemView.findViewById(R.id.item_layout_file);
            item_text_title_file=itemView.findViewById(R.id.item_text_title_file);
            item_text_filetype=itemView.findViewById(R.id.item_text_filetype);
            item_text_filesize=itemView.findViewById(R.id.item_text_filesize);
            item_text_datetime=itemView.findViewById(R.id.item_text_datetime);
            item_text_bookstate=itemView.findViewById(R.id.item_text_bookstate);
            item_check_file=itemView.findViewById(R.id.item_check_file);
            item_layout_folder=itemView.findViewById(R.id.item_layout_folder);
            item_text_title_folder=itemView.findViewById(R.id.item_text_title_folder);
            item_text_folder_filenum=itemView.findViewById(R.id.item_text_folder_filenum);
            item_img_folder=itemView.findViewById(R.id.item_img_folder);

        }
        
    }
    
    /**
     * Lowercases character by character; null gives "". It makes FileSorter's name comparisons
     * case-insensitive.
     */
    public static String exChange(String str) {
        StringBuilder sb = new StringBuilder(200);
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (Character.isUpperCase(c)) {
                    sb.append(Character.toLowerCase(c));
                } else
                    sb.append(c);
            }
        }
        return sb.toString();
    }
    
    
    /**
     * Sets uptype; only "disk" changes behaviour.
     */
    public void setType(String type) {
        this.uptype=type;
    }

    
    
    /**
     * Puts folders before files and orders folders by name; files follow the mode fixed at
     * construction.
     */
    static class FileSorter implements Comparator<File> {
        int filter_type;
        FileSorter(int filter_type){
            this.filter_type=filter_type;
        }
        /**
         * Uses the same time source as the date shown on the row. On any error it returns the
         * current time, so such files sort as newest.
         */
        public Date getDate(String path) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    BasicFileAttributes attrs = Files.readAttributes(new File(path).toPath(), BasicFileAttributes.class);
                    FileTime fileTime = attrs.creationTime();
                    Date d = new Date(fileTime.toMillis());
                    SimpleDateFormat myFmt = new SimpleDateFormat("yyyy/MM/dd");
                    System.out.println("File creation date: " + myFmt.format(d));
                    return d;
                }else {
                    long time=new File(path).lastModified();
                    Date d = new Date(time);
                    SimpleDateFormat myFmt = new SimpleDateFormat("yyyy/MM/dd");
                    System.out.println("File lastModified date: " + myFmt.format(d));
                    return d;
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            return new Date(System.currentTimeMillis());
        }
        @Override
        public int compare(File f1,File f2)
        {
            if(f1.isDirectory()&&(!f2.isDirectory())){
                return -1;
            }
            if(!f1.isDirectory()&&f2.isDirectory()){
                return 1;
            }
            if(f1.isDirectory()&&f2.isDirectory()) {
                return compare(exChange(f1.getName()), exChange(f2.getName())); // 根据文件名进行排序
            }
            if(filter_type==FILTER_NAME) {
                return compare(exChange(f1.getName()), exChange(f2.getName())); // 根据文件名进行排序
            }else  if(filter_type==FILTER_TIME) {
                // Newest first: the later time ranks earlier, and equal times return 1.
                if(getDate(f1.getPath()).getTime() <=getDate(f2.getPath()).getTime()) {
                    return  1;
                }
                return -1;
            }else {
                // Prefixing the extension groups files by type, then by name: "b.epub" becomes
                // ".epubb.epub" and "a.mobi" becomes ".mobia.mobi", and ".e" < ".m" puts b.epub
                // first.
                int pointIndex1=f1.getName().lastIndexOf('.');
                int pointIndex2=f2.getName().lastIndexOf('.');
                String fileType1="";
                String fileType2="";
                if(pointIndex1>0) {
                    fileType1=f1.getName().substring(pointIndex1);

                }
                if(pointIndex2>0) {
                    fileType2=f2.getName().substring(pointIndex2);
                }

                return compare(exChange(fileType1+f1.getName()), exChange(fileType2+f2.getName()));

            }


        }

        /**
         * Compares the GBK bytes of both strings; when one is a prefix of the other the shorter
         * ranks first ("ab" vs "abc" gives 2 - 3 = -1). An unsupported encoding makes the strings
         * equal.
         */
        public int compare(String s1, String s2) {
            try {
                byte[] bytes1 = s1.getBytes("GBK");
                byte[] bytes2 = s2.getBytes("GBK");
                int length1 = bytes1.length;
                int length2 = bytes2.length;
                int length = Math.min(length1, length2);
                for (int i = 0; i < length; i++) {
                    // Masking treats bytes as unsigned, so multi-byte GBK characters (bytes 0x80
                    // and above) sort after ASCII instead of before it.
                    int value1 = (int) bytes1[i]&0xFF;
                    int value2 = (int) bytes2[i]&0xFF;
                    if (value1 != value2)
                        return value1 - value2;
                }
                return length1 - length2;
            }catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return 0;
        }
    
        private int strcmp(byte[] bytes1, byte[] bytes2) {
            int result = 0;
            int length1 = bytes1.length;
            int length2 = bytes2.length;
            int length = Math.min(length1, length2);
            if (bytes1 != null && bytes2 != null) {
                for (int i = 0; i < length; i++) {
                    if (bytes1[i] < bytes2[i]) {
                        result = -1;
                        break;
                    } else if (bytes1[i] > bytes2[i]) {
                        result = 1;
                        break;
                    }
                }
                if (result == 0) {
                    if (length1 < length2) {
                        result = -1;
                    } else if(length1 >= length2){
                        result = 1;
                    }

                }
            }
            return result;
        }
    }
    /**
     * Receives the clicked row model and its adapter position.
     */
    public interface OnItemFileClickListener{
        void onItemFileClick(AddFileModel addfilemodel,int position);
    }
    /**
     * Receives the ticked file rows after each checkbox change.
     */
    public interface OnSelectListener{
        void onSelectFile(List<AddFileModel> selectlist);
    }
}
