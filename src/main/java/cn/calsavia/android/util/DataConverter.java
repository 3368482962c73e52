/*
 * Maps a search response into two list shapes from the note model types: LListSecBean.ListDTO
 * items and Note objects. Both methods walk the SearchBean list in order and copy each item field
 * by field. They build fresh user, note-type and picture objects instead of sharing the source
 * beans. The DTO path keeps the author, audit and parent-type fields plus a download count. The
 * Note path keeps the audio flag, info, the first attached file, noteTypeInt and lb.
 */
package cn.calsavia.android.util;

import cn.calsavia.android.bean.SearchBean;
import cn.calsavia.android.ui.note.model.ImageInfo;
import cn.calsavia.android.ui.note.model.InfoBean;
import cn.calsavia.android.ui.note.model.LListSecBean;
import cn.calsavia.android.ui.note.model.LNoteSecBean;
import cn.calsavia.android.ui.note.model.Note;
import cn.calsavia.android.ui.note.model.NoteType;
import cn.calsavia.android.ui.note.model.UserBean;

import java.util.ArrayList;
import java.util.List;

public class DataConverter {
    /**
     * searchBean, its list and each item's picture list must be non-null, since they are
     * dereferenced or iterated without checks. Returns one DTO per source item, in source order.
     */
    public static List<LListSecBean.ListDTO> convertSearchBeanToLListSecBean(SearchBean searchBean){
        List<LListSecBean.ListDTO> listDTOList = new ArrayList<>();
        // Receives the paging fields and userInfo; its list field is set to the same list object
        // that is returned.
        LListSecBean bean = new LListSecBean();
        bean.userInfo = searchBean.getUserInfo();
        bean.totle = searchBean.getTotle();
        bean.pageSize = searchBean.getPageSize();
        bean.pageNum = searchBean.getPageNum();

        List<SearchBean.ListBean> searchList = searchBean.getList();
        for (SearchBean.ListBean item : searchList) {
            LListSecBean.ListDTO i = new LListSecBean.ListDTO();
            i.id = item.getId();
            i.createTime = item.getCreateTime();
            i.updateTime = item.getUpdateTime();
            i.userId = item.getUserId();
            i.publishPersonName = item.getPublishPersonName();
            i.title = item.getTitle();

            i.likesNumber = item.getLikesNumber();
            i.collectNumber = item.getCollectNumber();
            i.commentsNumber = item.getCommentsNumber();
            i.contentPath = item.getContentPath();
            i.content = item.getContent();
            i.isCollected = item.getIsCollected();

            i.isLiked = item.getIsLiked();
            i.auditStatus = item.getAuditStatus();
            i.parentNoteTypeId = item.getParentNoteTypeId();
            i.parentNoteTypeName = item.getParentNoteTypeName();
            // The download count comes from the first file only: with file entries of 12 and 3
            // downloads, the DTO gets 12. No files gives 0.
            if(item.getFileSec() != null && item.getFileSec().size()>0){
                i.downloadTimes = item.getFileSec().get(0).getDownloadTimes();
            }else{
                i.downloadTimes = 0;
            }

            // Always attached, even when the source user is null, so readers get an empty UserBean
            // instead of null.
            UserBean user = new UserBean();
            SearchBean.ListBean.UserBean tuser = item.getUser();
            if(tuser!=null){
                user.id = tuser.getId();
                user.createTime = tuser.getCreateTime();
                user.updateTime = tuser.getUpdateTime();
                user.username = tuser.getUsername();
                user.headPic = tuser.getHeadPic();
                user.sex = tuser.getSex();
                user.mobile = tuser.getMobile();
                user.email = tuser.getEmail();
                user.nickname = tuser.getNickname();
            }
            i.user = user;

            // Same rule as the user: a missing source note type still yields an empty NoteTypeDTO.
            LListSecBean.ListDTO.NoteTypeDTO noteTypeDTO = new LListSecBean.ListDTO.NoteTypeDTO();
            SearchBean.ListBean.NoteTypeBean ttype = item.getNoteType();
            if(ttype != null){
                noteTypeDTO.id = ttype.getId();
                noteTypeDTO.createTime = ttype.getCreateTime();
                noteTypeDTO.updateTime = ttype.getUpdateTime();
                noteTypeDTO.name = ttype.getName();
                noteTypeDTO.parentId = ttype.getParentId();
            }
            i.noteType = noteTypeDTO;

            List<ImageInfo> imgTempList = new ArrayList<>();
            List<SearchBean.ListBean.PicturesBean> imgList = item.getPictures();
            // Pictures keep their source order; the sort value is copied as is, not used to
            // reorder.
            for(SearchBean.ListBean.PicturesBean img : imgList){
                ImageInfo imgInfo = new ImageInfo();
                imgInfo.id = img.getId();
                imgInfo.createTime = img.getCreateTime();
                imgInfo.updateTime = img.getUpdateTime();
                imgInfo.path = img.getPath();
                imgInfo.sort = img.getSort();
                imgInfo.noteId = img.getNoteId();
                imgInfo.width = img.getWidth();
                imgInfo.height = img.getHeight();
                imgTempList.add(imgInfo);
            }
            i.pictures = imgTempList;

            listDTOList.add(i);
        }
        bean.list = listDTOList;
        return bean.list;
    }

    /**
     * Has the same non-null requirements on searchBean, its list and each item's pictures as the
     * DTO conversion. Returns one Note per item, in order.
     */
    public static List<Note> convertSearchBeanToNoteList(SearchBean searchBean) {
        List<Note> result = new ArrayList<>();
        List<SearchBean.ListBean> searchList = searchBean.getList();
        for (SearchBean.ListBean item : searchList) {
            Note note = new Note();
            note.setId(item.getId());
            note.setCreateTime(item.getCreateTime());
            note.setUpdateTime(item.getUpdateTime());
            note.setTitle(item.getTitle());
            note.setLikesNumber(item.getLikesNumber());
            note.setCollectNumber(item.getCollectNumber());
            note.setCommentsNumber(item.getCommentsNumber());
            note.setContentPath(item.getContentPath());
            note.setContent(item.getContent());
            note.setIsCollected(item.getIsCollected());
            note.setIsLiked(item.getIsLiked());
            note.setIsAudio(item.getIsAudio());

            // info
            if (item.getInfo() != null) {
                InfoBean info = new InfoBean();
                SearchBean.ListBean.InfoBean srcInfo = item.getInfo();
                info.setId(srcInfo.getId());
                info.setFilePath(srcInfo.getFilePath());
                info.setFileName(srcInfo.getFileName());
                note.setInfo(info);
            }

            // fileSec
            if (item.getFileSec() != null && !item.getFileSec().isEmpty()) {
                LNoteSecBean.FileSec fileSec = new LNoteSecBean.FileSec();
                SearchBean.ListBean.FilesSecBean srcFile = item.getFileSec().get(0);
                fileSec.setId(srcFile.getId());
                fileSec.setPath(srcFile.getPath());
                fileSec.setName(srcFile.getName());
                fileSec.setSuffix(srcFile.getSuffix());
                note.setFileSec(fileSec);
            }

            note.setNoteTypeInt(item.getNoteTypeInt());
            note.setLb(item.getLb());

            // user
            UserBean user = new UserBean();
            SearchBean.ListBean.UserBean tuser = item.getUser();
            if (tuser != null) {
                user.setId(tuser.getId());
                user.setCreateTime(tuser.getCreateTime());
                user.setUpdateTime(tuser.getUpdateTime());
                user.setUsername(tuser.getUsername());
                user.setHeadPic(tuser.getHeadPic());
                user.setSex(tuser.getSex());
                user.setMobile(tuser.getMobile());
                user.setEmail(tuser.getEmail());
                user.setNickname(tuser.getNickname());
            }
            note.setUser(user);

            // noteType
            NoteType noteType = new NoteType();
            SearchBean.ListBean.NoteTypeBean ttype = item.getNoteType();
            if (ttype != null) {
                noteType.setId(ttype.getId());
                noteType.setCreateTime(ttype.getCreateTime());
                noteType.setUpdateTime(ttype.getUpdateTime());
                noteType.setName(ttype.getName());
                noteType.setParentId(ttype.getParentId());
            }
            note.setNoteType(noteType);

            // pictures
            List<ImageInfo> imgTempList = new ArrayList<>();
            List<SearchBean.ListBean.PicturesBean> imgList = item.getPictures();
            for (SearchBean.ListBean.PicturesBean img : imgList) {
                ImageInfo imgInfo = new ImageInfo();
                imgInfo.setId(img.getId());
                imgInfo.setCreateTime(img.getCreateTime());
                imgInfo.setUpdateTime(img.getUpdateTime());
                imgInfo.setPath(img.getPath());
                imgInfo.setSort(img.getSort());
                imgInfo.setNoteId(img.getNoteId());
                imgInfo.setWidth(img.getWidth());
                imgInfo.setHeight(img.getHeight());
                imgTempList.add(imgInfo);
            }
            // An empty source picture list yields an empty, non-null list.
            note.setPictures(imgTempList);

            result.add(note);
        }
        return result;
    }
}
