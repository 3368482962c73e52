/*
 * Lists files and folders in a RecyclerView so they can be added to the book shelf or uploaded.
 * Callers fill the full list through addFile or addFileX. updateSort rebuilds the visible list
 * from it: it sorts with FileModelSorter under the current filter mode and keeps the entries whose
 * titles contain the search text. Every row, count and selection reads that visible list. Folder
 * rows show a child count; file rows show a checkbox, which is hidden when a file of the same name
 * is already in the book database unless the mode is "disk". Selected files can be deleted from
 * storage, or copied into app storage and recorded as books.
 */
package cn.calsavia.android.ui.addfile;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class AddFileAdapter extends RecyclerView.Adapter<AddFileAdapter.AddFileViewHolder> {
    Context context;
    /**
     * Values accepted by setFilterType and read by FileModelSorter: 0 sorts by lower-cased path, 1
     * by extension then path, 2 by file date with the newest first.
     */
    public static int FILTER_NAME=0;
    public static int FILTER_TYPE=1;
    public static int FILTER_TIME=2;
    /**
     * Starts at 2, so the list is sorted by date until setFilterType is called.
     */
    public int filter_type=2;
    private AppDatabase appDatabase = MyApplication.getAppDatabase();
    private OnSelectListener onSelectListener;
    /**
     * Every entry added, in insertion order; rows are never read from it directly, only through
     * the visible list that updateSort builds from it.
     */
    ArrayList<AddFileModel> list_addfile;
    /**
     * The sorted, search-filtered entries the RecyclerView shows; positions, getItemCount,
     * getSelect and selectAll all use this list.
     */
    ArrayList<AddFileModel> list_searchfile;
    private String search_text="";
    /**
     * When equal to "disk", files already on the shelf still get a checkbox and can be selected.
     */
    private String uptype="";
    /**
     * Called from onBindViewHolder each time a row is bound, not on a tap.
     */
    OnItemFileClickListener onItemFileClickListener;
    public AddFileAdapter(Context context) {
        this.context = context;
        list_addfile=new ArrayList<>();
        list_searchfile=new ArrayList<>();

    }
    /**
     * Re-sorts at once, so the new order shows without another call.
     */
    public void setFilterType(int _filter_type) {
        filter_type=_filter_type;
        updateSort();
    }
    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }
    /**
     * Only the full list is emptied; the visible list and the screen keep their rows until
     * updateSort, addFileX or initDir runs.
     */
    public void clear(){
        list_addfile.clear();
    }
    /**
     * Acts as a toggle over the visible files only; folders (type 1) and books already on the
     * shelf (shown without a checkbox, unless uploading to the disk) are never checked. If every
     * visible file is already checked, all are unchecked. Otherwise the unchecked ones are
     * checked. With no visible files nothing changes.
     */
    public void selectAll() {
        // With three eligible files all checked, count stays 0 and hasSelect is true, so the
        // second loop clears them; with one of three unchecked, count becomes 1 and all three end
        // up checked.
        int count=0;
        boolean hasSelect=false;
        for(int i=0;i<list_searchfile.size();i++){
            AddFileModel addFileModel=list_searchfile.get(i);
            // checkBook reads the whole book table on each call, so outside disk mode this test
            // costs one database query per file.
            if(addFileModel.type==0&&(uptype.equals("disk")||!checkBook(new File(addFileModel.path).getName())))
            {
                if(addFileModel.isCheck)
                {
                    hasSelect=true;
                }
                else {
                    count++;
                    addFileModel.isCheck=true;
                }
            }
        }
        //全部选中，就取消选中
        if(count==0&&hasSelect) {
            for(int i=0;i<list_searchfile.size();i++){
                AddFileModel addFileModel=list_searchfile.get(i);
                if(addFileModel.type==0)
                {
                    addFileModel.isCheck=false;
                }
            }
        }
        // Redraws all rows so the checkboxes match the flags; onSelectListener is not told of this
        // change.
        notifyDataSetChanged();
    }
    /**
     * Collects checked files (type 0) from the visible list in display order, so a checked file
     * hidden by the search text is not returned.
     */
    public List<AddFileModel> getSelect(){
        List<AddFileModel> list=new ArrayList<>();
        for(int i=0;i<list_searchfile.size();i++){
            AddFileModel addFileModel=list_searchfile.get(i);
            if(addFileModel.type==0&&addFileModel.isCheck)
            {
                list.add(addFileModel);
            }
        }
        return list;
    }
    /**
     * Asks for confirmation first; nothing is deleted if the user cancels.
     */
    public void deleteBtn(){
        // Final so the dialog callback deletes the files that were selected when the button was
        // pressed, even if the selection changes while the dialog is open.
        final List<AddFileModel> list=getSelect();
        if(list.size()==0){
            ToastUtils.showShort("请先选择文件");
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("确定要删除这"+String.valueOf(list.size())+"个文件吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        for(int i=0;i<list.size();i++){
                            AddFileModel addFileModel=list.get(i);
                            try {
                                // Removing the entry from the full list first means the later
                                // updateSort drops the row even if the file stays on disk; an
                                // exception on one entry is printed and the loop moves on to the
                                // next.
                                list_addfile.remove(addFileModel);
                                File intputFile=new File(addFileModel.path);
                                intputFile.delete();
                            }
                            catch (Exception e){e.printStackTrace();}
                        }
                        // Rebuilds the visible list from what remains of the full list and
                        // redraws.
                        updateSort();
                    }
                }).setNegativeButton("取消", null)
                .create().show();
    }
    /**
     * Each selected file is copied and inserted in turn on the calling thread; the toast shows how
     * many files were selected.
     */
    public void addBookBtn() {
        List<AddFileModel> list=getSelect();
        if(list.size()==0){
            ToastUtils.showShort("请先选择书籍");
            return;
        }
        for(int i=0;i<list.size();i++){
            AddFileModel addFileModel=list.get(i);
            File inputfile=new File(addFileModel.path);
            addBook(inputfile);
        }
        ToastUtils.showShort(String.valueOf(list.size())+"本书成功加入书架");
    }

    //复制文件
    public static void copyFile(File inputFile, File outputFile){
        //如果文件路径相同
        if(inputFile.getAbsolutePath().equals(outputFile.getAbsolutePath()))
        {return ;}
        try {
            if (inputFile.isFile()){
                    //文件输入流
                    try (InputStream inputStream = new FileInputStream(inputFile);
                    //文件输出流
                    FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                    byte[] buffer = new byte[1444];

                    int len = 0;
                    // read returns -1 at end of file; only the len bytes just read are written, so
                    // a short last chunk adds no stale bytes.
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }

                    outputStream.flush();
                    }
                }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
    }
    /**
     * Copies the file into the app's book folder under the same name, replacing any earlier copy,
     * then builds a BookInfo from the copy and inserts it.
     */
    public void addBook(File inputFile) {
        String filepath=context.getFilesDir().getAbsolutePath()+ Constants.BOOK_DOWNLOAD_PATH+ File.separator+inputFile.getName();
        File outputFile=new File(filepath);
        copyFile(inputFile,outputFile);
        // A length mismatch means the copy failed or stopped partway, so no database row is
        // written; with a 1000-byte source and a 600-byte copy the method returns here.
        if(outputFile.length()!=inputFile.length()) {
            return;
        }
        BookInfo bookInfo=BookUtils.getBookInfoFromFile(context,filepath);
        appDatabase.bookInfoDao().insert(bookInfo);
        notifyDataSetChanged();
    }
    //检查文件是否已经加入了书架中
    public boolean checkBook(String path1){
        // Loads every BookInfo row on each call; an empty table returns false.
        List<BookInfo>  bookInfoList = appDatabase.bookInfoDao().getAllBookInfo();
        for(int i=0;i<bookInfoList.size();i++){
            BookInfo bookInfo=bookInfoList.get(i);
            System.out.println("路径 "+bookInfo.getPath());
            System.out.println("标题："+bookInfo.getTitle());
            System.out.println("id："+bookInfo.getId());
            File file=new File(bookInfo.getPath());
            if(file.getName().equals(path1)){
                return true;
            }
        }
        return false;
    }
    /**
     * Directories get type 1 and their name as title. Files keep the model's default type and get
     * the name before the last dot as title, but only when that dot is past the first character:
     * "a.txt" gives "a", while "README" or ".nomedia" leave the title at the model's default. Each
     * call re-sorts the whole list.
     */
    public void addFile(File file) {
        //添加到文件列表中去
        AddFileModel addFileModel=new AddFileModel();
        if (file.isDirectory()) {
            addFileModel.path=file.getAbsolutePath();
            addFileModel.title=file.getName();
            addFileModel.type=1;
        }
        else {
            int index = file.getName().lastIndexOf('.');
            if (index > 0) {
                addFileModel.title=file.getName().substring(0,index);
            }
            addFileModel.path=file.getAbsolutePath();
        }
        list_addfile.add(addFileModel);
        updateSort();
    }
    /**
     * Builds the model the same way as addFile, but appends it to the visible list directly, so no
     * sorting or search filter applies until the next updateSort and no re-sort runs per call.
     */
    public void addFileX(File file) {
        //添加到文件列表中去
        AddFileModel addFileModel=new AddFileModel();
        if (file.isDirectory()) {
            addFileModel.path=file.getAbsolutePath();
            addFileModel.title=file.getName();
            addFileModel.type=1;
        }
        else {
            int index = file.getName().lastIndexOf('.');
            if (index > 0) {
                addFileModel.title=file.getName().substring(0,index);
            }
            addFileModel.path=file.getAbsolutePath();
        }
        list_addfile.add(addFileModel);
        list_searchfile.add(addFileModel);
        notifyDataSetChanged();
    }
    /**
     * Given the current selection from the visible list after each checkbox change in a row.
     */
    public interface OnSelectListener{
        void onSelectFile(List<AddFileModel> list);
    }
    /**
     * Orders entries for updateSort by the mode passed in; its results decide both the display
     * order and, through the wrapper in updateSort, which entries the TreeSet keeps.
     */
    static class FileModelSorter implements Comparator<AddFileModel> {
        int filter_type;
        FileModelSorter(int _filter_type){
            this.filter_type=_filter_type;
        }
        /**
         * API 26 and above read the creation time from the file attributes; older versions use the
         * last-modified time. Any failure returns the current time, so that file is compared as if
         * it were created now.
         */
        public Date  getDate(String path){
            try{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    File file = new File(path);
                    BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                    Date fileCreationTime = new Date(attrs.creationTime().toMillis());
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
                    System.out.println("File creation date: "+ simpleDateFormat.format(fileCreationTime));
                    return fileCreationTime;
                }
                else {
                    File file = new File(path);
                    Date fileCreationTime = new Date(file.lastModified());
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
                    System.out.println("File lastModified date: "+ simpleDateFormat.format(fileCreationTime));
                    return fileCreationTime;
                }
            }catch (Exception e){
                e.printStackTrace();
                return new Date(System.currentTimeMillis());
            }
        }

        //实现compare()方法
        @Override
        public int compare(AddFileModel f, AddFileModel c){
            System.out.println("compare "+f.path+" "+c.path+" ");
            // Name mode compares lower-cased paths, so "/A/b" and "/a/b" compare equal here and
            // are split by the tie-break in updateSort.
            if(filter_type==FILTER_NAME){
               return compare(exChange(f.path),exChange(c.path));
            }
            else if(filter_type==FILTER_TIME){
               // Later dates come first; equal dates give 1 rather than 0, so this mode never
               // reports two files as equal.
               if(getDate(f.path).getTime()>getDate(c.path).getTime()){
                   return -1;
               }
               else {
                   return 1;
               }
            }
            else {
                //获取文件类型
                int index1 = f.path.lastIndexOf('.');
                int index2 = c.path.lastIndexOf('.');
                String fileExt1="";
                String fileExt2="";
                if (index1 > 0) {
                    fileExt1 = f.path.substring(index1);
                }
                if (index2 > 0) {
                    fileExt2 = c.path.substring(index2);
                }
                return compare(exChange(fileExt1+f.path), exChange(fileExt2+c.path));
            }
        }
        /**
         * Encodes both strings as GBK and compares them as unsigned bytes; the first differing
         * byte decides, otherwise the shorter string comes first. "ab" against "ac" gives 98-99 =
         * -1; "ab" against "a" gives 2-1 = 1. If GBK is unavailable, the strings count as equal.
         */
        public int compare(String f, String c){ //比较相同位置上的字符的大小
            byte[] bytes1 = null;
                try {
                    bytes1 = f.getBytes("GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return 0;
                }
                byte[] bytes2 = null;
                try {
                    bytes2 = c.getBytes("GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return 0;
                }
                int len1 = bytes1.length;
                int len2 = bytes2.length;
                int lim = Math.min(len1, len2);
                int k = 0;
                while (k < lim) {
                    // Masking with 0xff turns signed bytes into 0 to 255, so multi-byte GBK
                    // characters, whose lead bytes are 0x81 or above, sort after ASCII.
                    int b1 = bytes1[k] & 0xff;
                    int b2 = bytes2[k] & 0xff;
                    if (b1 != b2) {
                        return b1 - b2;
                    }
                    k++;
                }
                return len1 - len2;

        }
        private int strcmp(byte[] _str1, byte[] _str2) {
            int result = 0;
            int index = 0;
            int str1_len = _str1.length;
            int str2_len = _str2.length;
            int len = Math.min(str1_len, str2_len);
            if (_str1 == null || _str2 == null) {
                return 0;
            }
            while (index < len) {
                if (_str1[index] < _str2[index]) {
                    result = -1;
                    break;
                } else if (_str1[index] > _str2[index]) {
                    result = 1;
                    break;
                }
                index++;
            }
            if (result == 0) {
                if (str1_len < str2_len) {
                    result = -1;
                } else {
                    result = 1;
                }
            }
            return result;
        }
    }
    /**
     * Rebuilds the visible list from the full list, so every change to the sort mode, the search
     * text or the contents passes through here.
     */
    public void updateSort(){
        Comparator<AddFileModel> cmp = new FileModelSorter(filter_type);
        AddFileModel[] arrfile=list_addfile.toArray(new AddFileModel[0]);
        System.out.println("arrfile "+arrfile.length);
        // The TreeSet drops entries the comparator reports as equal, so paths that match after
        // lower-casing are told apart by the path itself.
        TreeSet<AddFileModel> treeSet = new TreeSet<AddFileModel>(new Comparator<AddFileModel>() {
            @Override
            public int compare(AddFileModel f, AddFileModel c) {
                int result=cmp.compare(f, c);
                return result!=0?result:f.path.compareTo(c.path);
            }
        });
        // Entries the wrapped comparator still reports as equal, such as the same path added twice
        // in name or type mode, are kept once in the set, so the visible list shows them once.
        Collections.addAll(treeSet, arrfile); //将对象放入TSET中
        list_searchfile.clear();
        System.out.println("treeSet "+treeSet.size());
        for (AddFileModel x : treeSet){
            // With the search text "book", a title "MyBook" is dropped, because the match is a
            // case-sensitive substring test.
            if(x.title.indexOf(search_text)>=0||search_text.length()==0) {
                list_searchfile.add(x);
            }
        }
        notifyDataSetChanged();
    }
    @Override
    public AddFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file,parent,false);
        return new AddFileViewHolder(view);
    }
    public void setOnItemFileClickListener(OnItemFileClickListener onItemFileClickListener) {
        this.onItemFileClickListener = onItemFileClickListener;
    }
    @Override
    public void onBindViewHolder(AddFileViewHolder holder, int position) {
        //添加已选中逻辑
        AddFileModel addFileModel=list_searchfile.get(position);
        File file=new File(addFileModel.path);
        if(onItemFileClickListener!=null){
            onItemFileClickListener.onItemFileClick(addFileModel,position);
        }
        // The listener is removed before setChecked, so setting a recycled box's state does not
        // fire the previous row's listener and change another model.
        holder.item_check_file.setOnCheckedChangeListener(null);
        // Both optional views are hidden first, because a recycled holder may still show them from
        // an earlier file row.
        holder.item_text_bookstate.setVisibility(View.GONE);
        holder.item_check_file.setVisibility(View.GONE);
        if (file.isDirectory()) {
            holder.item_layout_file.setVisibility(View.GONE);
            holder.item_layout_folder.setVisibility(View.VISIBLE);
            holder.item_text_title_folder.setText(addFileModel.title);
            // list() is null when the folder cannot be read
            String[] children=file.list();
            holder.item_text_folder_filenum.setText(String.valueOf(children==null?0:children.length)+"个文件/文件夹");
        }else {
            holder.item_layout_folder.setVisibility(View.GONE);
            holder.item_layout_file.setVisibility(View.VISIBLE);
            holder.item_text_title_file.setText(addFileModel.title);
            holder.item_check_file.setVisibility(View.VISIBLE);
            holder.item_check_file.setChecked(addFileModel.isCheck);
            //判断当前目录下的文件是否存在于其它地方
            File inputfile=new File(addFileModel.path);
            // In disk mode the shelf check is skipped, so every file keeps its checkbox.
            if(!uptype.equals("disk")&&checkBook(inputfile.getName())){
                //已加入书架
                holder.item_text_bookstate.setVisibility(View.VISIBLE);
                holder.item_check_file.setVisibility(View.GONE);
            }
            holder.item_check_file.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    addFileModel.isCheck = isChecked;
                    //删除或加入
                    if(onSelectListener!=null){
                        // Reports the whole selection, not just this change.
                        onSelectListener.onSelectFile(getSelect());
                    }
                    // Rebinding every row also re-runs checkBook for each visible file.
                    notifyDataSetChanged();
                }
            });
            //判断文件类型
            int index = file.getName().lastIndexOf('.');
            // index > 0 skips names with no dot and names whose only dot is the first character.
            // In those cases the type text is cleared.
            if (index > 0) {
                holder.item_text_filetype.setText(file.getName().substring(index));
            } else {
                holder.item_text_filetype.setText("");
            }
            holder.item_text_filesize.setText(""+FileUtil.getPrintSize(file.length()));
            try{
                // Uses the same date source as FileModelSorter.getDate, so the shown date matches
                // the date ordering; on failure the text keeps whatever the recycled view last
                // showed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                    Date fileCreationTime = new Date(attrs.creationTime().toMillis());
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
                    System.out.println("File creation date: "+ simpleDateFormat.format(fileCreationTime));
                    holder.item_text_datetime.setText(simpleDateFormat.format(fileCreationTime));
                }
                else {
                    Date fileCreationTime = new Date(file.lastModified());
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
                    System.out.println("File lastModified date: "+ simpleDateFormat.format(fileCreationTime));
                    holder.item_text_datetime.setText(simpleDateFormat.format(fileCreationTime));
                }
            }catch (Exception e){e.printStackTrace();}
        }

    }
    @Override
    public int getItemCount() {
        return list_searchfile.size();
    }
    /**
     * Caches the views of one row; the layout has both a file part and a folder part, and
     * onBindViewHolder shows one of them.
     */
    public class AddFileViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout item_layout_file;
        public TextView item_text_title_file;
        public TextView item_text_filetype;
        public TextView item_text_filesize;
        public TextView item_text_datetime;
        public CheckBox item_check_file;
        public RelativeLayout item_layout_folder;
        public TextView item_text_title_folder;
        public TextView item_text_folder_filenum;
        public ImageView item_img_folder;
        public TextView item_text_bookstate;
        public AddFileViewHolder(View itemView) {
            super(itemView);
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
    public interface OnItemFileClickListener{
        void onItemFileClick(AddFileModel item,int position);
    }
    /**
     * Both the full list and the visible list are cleared.
     */
    public void initDir(){
        list_addfile.clear();
        list_searchfile.clear();
        notifyDataSetChanged();
    }
    /**
     * Applies at once by re-running updateSort over the full list.
     */
    public void setSearchText(String search_text) {
        this.search_text=search_text;
        updateSort();
    }
    /**
     * Only stores the value; rows and selectAll read it when they next run, so visible rows change
     * only after a rebind.
     */
    public void setType(String uptype) {
        this.uptype=uptype;
    }
    /**
     * Lower-cases each upper-case character and keeps the rest; null gives an empty string. This
     * makes name and type ordering ignore case.
     */
    public static String exChange(String str) {
        StringBuilder sb = new StringBuilder(200);
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (Character.isUpperCase(c)) {
                    sb.append(Character.toLowerCase(c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
