/*
 * Handles an uploaded CSV of deployment targets for a task. The first uploaded file in the
 * multipart request is parsed with opencsv, and all of its rows go to TaskTargetCsv together with
 * the taskID request parameter. The returned Hashtable is then turned into a JSON status object.
 * The JSON is printed to the response writer in the finally block, so the client gets a reply even
 * when parsing or saving fails. The action returns null, so Struts forwards nowhere.
 */
package com.me.osd.webclient.action.task;

import au.com.bytecode.opencsv.CSVReader;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.onpremise.webclient.file.UploadedFile;
import com.me.osd.server.util.TaskTargetCsv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Struts DispatchAction subclass, so the method run is the one named by the request parameter
 * configured in the action mapping.
 */
public class CsvFormAction extends DispatchAction {

    private Logger osdlogger = Logger.getLogger("OSDLogger");

    public ActionForward getCSVFile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        osdlogger.log(Level.INFO, "CSV Form Details : Action for getting values " + "CSV file and to save it");

        InputStreamReader is = null;
        BufferedReader br=null;
        JSONObject responseJSON=new JSONObject();
        try{
            String taskID=null;
			String message=null;
            // A missing taskID makes getParameter return null and toString throw; that lands in
            // the outer catch, which sends only the generic failure message.
            taskID=request.getParameter("taskID").toString();
    
            // The multipart handling stores the uploaded files as a list under this attribute;
            // only the first entry is read, so further files in the same request are ignored.
            ArrayList csvFileName = (java.util.ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");
            File csvTargetFile=((UploadedFile)csvFileName.get(0)).getUploadedFile();
                
                is =new InputStreamReader(new FileInputStream(csvTargetFile.getAbsoluteFile()));
                br=new BufferedReader(is);
                CSVReader csvReader = new CSVReader(br);
                // readAll loads every row as a String array, with no header row skipped, so the
                // whole file is in memory before saving starts.
                List content = csvReader.readAll();
                // Default success text, kept unless the count checks below replace it.
                message=I18N.getMsg("osd.task.target.NEW_TARGETS_ADDED",new Object[]{});
                try{
                    // Inner try: a failure while saving or while reading the counts reports
                    // ADD_FAILED plus the exception text, rather than falling to the outer generic
                    // handler.
                    Hashtable props = TaskTargetCsv.getInstance().saveTargetDetails(content, taskID);
                    // The checks are ordered: a retired license wins over a duplicate MAC address,
                    // which wins over a duplicate computer name, and the counts are read only when
                    // none of these keys is present; a null result is reported only as
                    // licenseStatus true.
                    if(props != null){
                        if(props.containsKey("LICENSE_RETIRED")) {
                            responseJSON.put("licenseStatus",false);
                            responseJSON.put("LICENSE_RETIRED",true);
                            responseJSON.put("statusMessage",I18N.getMsg("osd.license.RETIRED",new Object[]{}));
                        }else if(props.containsKey("DUPLICATE_MACADDRESS")) {
                            responseJSON.put("licenseStatus",false);
                            responseJSON.put("duplicateStatus",true);
                            responseJSON.put("statusMessage",I18N.getMsg("osd.task.target.TARGET_MACADDRESS_DUPLICATED",new Object[]{props.get("DUPLICATE_MACADDRESS")}));
                        }else if(props.containsKey("DUPLICATE_COMPUTER_NAME")) {
                            responseJSON.put("licenseStatus",false);
                            responseJSON.put("duplicateStatus",true);
                            responseJSON.put("statusMessage",I18N.getMsg("osd.task.target.TARGET_COMPUTER_NAME_DUPLICATED",new Object[]{props.get("DUPLICATE_COMPUTER_NAME")}));
                        } else {
                            // These casts unbox, so a missing count key throws a
                            // NullPointerException that the inner catch turns into an ADD_FAILED
                            // message.
                            int successCount = (Integer)props.get("SUCCESS_COUNT");
                            int failureCount = (Integer)props.get("FAILURE_COUNT");
                            int dbInsertionFailureCount = (Integer)props.get("DB_INSERTION_FAILURE");
                            responseJSON.put("success",successCount);
                            responseJSON.put("failure",failureCount);
                            responseJSON.put("dbFailure",dbInsertionFailureCount);
                            responseJSON.put("licenseStatus",false);
                            responseJSON.put("statusMessage","");
                            
                            // Example: success 3, failure 2, dbFailure 1 gives the partial-success
                            // text for 3, a comma and newline, the partial-failure text for 2,
                            // then a space and the DB failure text for 1, with status failed
                            // because of the DB failure; success 0 and failure 2 gives only the
                            // partial-failure text and status failed.
                            if(failureCount > 0){
                                if(successCount>0)
                                {
                                    String messageSeperator = ",\n";
                                	message = I18N.getMsg("osd.task.target.TARGET_ADD_PARTIAL_SUCCESS",new Object[]{successCount})+ messageSeperator +I18N.getMsg("osd.task.target.TARGET_ADD_PARTIAL_FAILURE",new Object[]{failureCount});
                                } else{
                                    message=I18N.getMsg("osd.task.target.TARGET_ADD_PARTIAL_FAILURE",new Object[]{failureCount});
                                    request.setAttribute("status","failed");
                                }
                            }
                            if(dbInsertionFailureCount > 0){
                                message = message +" "+I18N.getMsg("osd.task.target.DB_INSERTION_FAILURE",new Object[]{dbInsertionFailureCount});
                                request.setAttribute("status","failed");
                            }
                            responseJSON.put("statusMessage", message);
                        }
                    }else{
                        responseJSON.put("licenseStatus",true);
                    }                    
                }catch (Exception ex){
                    // If ex.getMessage() returns null, the concatenation ends with the word null.
                    message =I18N.getMsg("osd.task.target.ADD_FAILED",new Object[]{})+" "+ex.getMessage();
                    responseJSON.put("statusMessage",message);
                }
            }catch(Exception ex){
                String message=null;
                try{
                 message =I18N.getMsg("osd.task.target.ADD_FAILED",new Object[]{});
                 responseJSON.put("statusMessage",message);
                }catch (Exception e) {
                     e.printStackTrace();
                }
                osdlogger.log(Level.SEVERE, "Exception occured while getting csv file and saving the contents into db", ex);
			}finally {
                // The JSON is written before the readers are closed; an IOException from getWriter
                // skips the closes and is only logged.
                try {
                	response.getWriter().print(responseJSON.toString());
                    if (is != null) {
                        is.close();
                    }
                    if(br != null){
                        br.close();
                    }
                } catch (IOException ex) {
                    osdlogger.log(Level.SEVERE, "Exception occured while closing connection...", ex);
                }
            }
			return null;
		}
    }
