/*
 * Narrows the driver table to drivers of a fixed set of classes that are marked available and that
 * match the request's architecture, hardware ID, manufacturer, model, PE tool version and
 * repository type. setCriteria first reshapes the query with a join, MAX columns, grouping and a
 * sort. It then reads the request parameters and ANDs one Criteria per filter onto the query's
 * existing criteria before setting the result back. The chosen values are copied into request
 * attributes for the page. Any exception is logged, and the superclass still runs on the query in
 * whatever state it reached.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.util.OSDDriverLibraryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DisplayDriversTRAction extends DCTableRetrieverAction{
        private Logger osdLogger = Logger.getLogger("OSDLogger");
        @Override
        public void setCriteria(SelectQuery query, ViewContext viewCtx) {
       		 try{
       			 // The architecture and PE tool version filters below use TargetOSVersion columns,
       			 // so they depend on this inner join from TARGET_OS_ID to TARGET_OS_VERSION_ID.
       			 Join targetOSJoin=new Join("HardwareTargetOSMapping","TargetOSVersion",new String[]{"TARGET_OS_ID"},new String[]{"TARGET_OS_VERSION_ID"},Join.INNER_JOIN);
       			 query.addJoin(targetOSJoin);
       			 // The query is grouped below, so a column outside the group list must be
       			 // aggregated; the architecture is therefore selected as its MAX, and the alias
       			 // gives that aggregate the plain table.column name.
       			 Column processorArchitecture = Column.getColumn("TargetOSVersion", "PROCESSOR_ARCHITECTURE").maximum();
       			 processorArchitecture.setColumnAlias("TargetOSVersion.PROCESSOR_ARCHITECTURE");
                 query.addSelectColumn(processorArchitecture);
                 HttpServletRequest request = viewCtx.getRequest();
                 // A missing or non-numeric architecture parameter throws here. The catch then
                 // logs it, leaving the join and the MAX column already added but no filters.
                 int architecture = Integer.parseInt(request.getParameter("architecture"));
                 String manufacturerName = request.getParameter("manufacturerName");
                 String manufacturerList = request.getParameter("manufacturerList");
                 String modelName = request.getParameter("modelName");
                 String modelList = request.getParameter("modelList");
                 String peToolVersion = request.getParameter("peToolVersion");
                 String repositoryType = request.getParameter("repositoryType");
                 Column createdTime = Column.getColumn("HardwareTargetOSMapping", "DRIVER_CREATED_TIME").maximum();
                 createdTime.setColumnAlias("HardwareTargetOSMapping.DRIVER_CREATED_TIME");
                 query.addSelectColumn(createdTime);
                 // One result row per distinct combination of these driver, manufacturer, model,
                 // storage and path values. Several target OS mappings of one driver collapse into
                 // a single row, with their architecture and created time folded into the MAX
                 // columns.
                 List groupList = new ArrayList();
                 groupList.add(new Column("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
                 groupList.add(new Column("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
                 groupList.add(new Column("DriverLibraryDetails", "DRIVER_VERSION"));
                 groupList.add(new Column("DriverLibraryDetails", "DRIVER_PROVIDER"));
                 groupList.add(new Column("DriverLibraryDetails", "DRIVER_CLASS"));
                 groupList.add(new Column("DriverLibraryDetails", "DRIVER_DATE"));
                 groupList.add(new Column("Manufacturer", "MANUFACTURER_NAME"));
                 groupList.add(new Column("Model", "MODEL_NAME"));
                 groupList.add(new Column("ShareRepository", "STORAGE_LOCATION"));
                 groupList.add(new Column("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
                 GroupByClause groupByClause = new GroupByClause(groupList);
                 query.setGroupByClause(groupByClause);
                 SortColumn sortcolumn = new SortColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"), true);
                 query.addSortColumn(sortcolumn);
               //Filtering drivers based on criteria
                 Criteria queryCriteria = query.getCriteria();
                 if(queryCriteria != null){
                     // The driver class filter is always applied; criteria the view already had
                     // are kept and ANDed with it.
                     queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS"), new String[]{"NET","HDC","DiskDrive","HIDClass","SCSIAdapter"}, QueryConstants.IN, false));
                 }
                 else{
                     queryCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS"), new String[]{"NET","HDC","DiskDrive","HIDClass","SCSIAdapter"}, QueryConstants.IN, false);
                 }
                 // Only the value 2 selects the first set; any other number, including 0 or a
                 // negative, falls to the second. Both sets contain 16.
                 if (architecture == 2){
                    	 queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("TargetOSVersion", "PROCESSOR_ARCHITECTURE"), new int[]{9,6,16}, QueryConstants.IN));
                 }
                 else{
                     queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("TargetOSVersion", "PROCESSOR_ARCHITECTURE"),new int[]{5,16,32},QueryConstants.IN));
                 }
                 //Filter the list of packages based on the hardwareID.
                 String hardwareID = request.getParameter("hardwareID");
                 if (hardwareID != null && !hardwareID.trim().equals("") ) {
                     // Each backslash is doubled before the CONTAINS match, e.g. ACPI\ABC becomes
                     // ACPI\\ABC; a blank value skips this filter.
                     hardwareID = hardwareID.trim().replaceAll("\\\\","\\\\\\\\"); // Escape Character fix
                     queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), hardwareID, QueryConstants.CONTAINS,false));
                 }
                 //Filter the list of packages based on the Manufacturer Name.
                 if (manufacturerName != null && !manufacturerName.equals("") && !manufacturerName.equals("--")) {
                	 manufacturerName = manufacturerName.trim();
                     // A value of "--" counts as empty and leaves manufacturers unfiltered, as
                     // does a blank model name below.
                     queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("Manufacturer", "MANUFACTURER_NAME"), manufacturerName, QueryConstants.EQUAL));
                 }
                 // A null or "[]" list is rebuilt from the query. At this point the query still
                 // carries only its incoming criteria, because the filters built here are set on
                 // it only at the end.
                 if (manufacturerList != null && !manufacturerList.equals("[]")) {
                	 manufacturerList = manufacturerList.trim();
                 } else {
                	 manufacturerList = OSDDriverLibraryUtil.getInstance().getManufacturerList(query).toString();
                 }
                 //Filter the list of packages based on the Model Name.
                 if (modelName != null && !modelName.equals("") && !modelName.equals("--")) {
                	 modelName = modelName.trim();
                     queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("Model", "MODEL_NAME"), modelName, QueryConstants.EQUAL));
                 }
                 if (modelList != null && !modelList.equals("[]")) {
                	 modelList = modelList.trim();
                 } else {
                	 modelList = OSDDriverLibraryUtil.getInstance().getModelList(query).toString();
                 }
                 //To be used in the Jsp
                 if(hardwareID != null){
                	 // Undoes the doubling above, so the page gets the trimmed hardware ID as
                	 // entered; a null parameter is stored as null.
                	 request.setAttribute("hardwareID",hardwareID.replaceAll("\\\\\\\\", "\\\\"));
                 }
                 else{
                	 request.setAttribute("hardwareID",hardwareID);
                 }
                 
                 if (peToolVersion != null && !peToolVersion.trim().equals("")) {
                	 // A non-numeric version throws here and lands in the catch, so none of the
                	 // filters built so far reach the query.
                	 int version = Integer.valueOf(peToolVersion.trim());
                	 int minorVersion = 0;
                	 int majorVersion = 0;
                     // Maps the parameter to major.minor: 2 to 6.0, 3 to 6.1, 4 to 6.2, 5 to 6.3,
                     // 10 to 10.0. Any other number leaves both at 0.
                     switch (version){
                     case 2:
                    	 majorVersion = 6;
                    	 minorVersion = 0;
                         break;
                         
                     case 3:
                    	 majorVersion = 6;
                    	 minorVersion = 1;
                         break;
                         
                     case 4:
                    	 majorVersion = 6;
                    	 minorVersion = 2;
                         break;
                         
                     case 5:
                    	 majorVersion = 6;
                    	 minorVersion = 3;
                         break;
                         
                     case 10:
                    	 majorVersion = 10;
                    	 minorVersion = 0;
                         break;

                      }
                     
                     // Keeps OS versions at or below major.minor. For 3 (6.1) a row passes with
                     // MAJOR_VERSION 5, or 6 with MINOR_VERSION 0 or 1, but not 6.2 or 7.x; with
                     // the 0/0 default only major below 0 or exactly 0.0 passes.
                     Criteria sameMajorVersion = new Criteria(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"), majorVersion, QueryConstants.EQUAL)
                     .and(Column.getColumn("TargetOSVersion", "MINOR_VERSION"), minorVersion, QueryConstants.LESS_EQUAL); 
                     Criteria osCriteria = new Criteria(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"), majorVersion, QueryConstants.LESS_THAN) 
                     .or(sameMajorVersion);
                     queryCriteria = queryCriteria.and(osCriteria);
                 }
                 
                 // Blank and "-1" add no repository filter. "1" keeps mappings whose LIBRARY_ID is
                 // not among OSDDriverLibrary's library IDs, and every other value keeps those
                 // that are.
                 if ((repositoryType != null) && (!repositoryType.equals("")) && (!repositoryType.equals("-1"))) {
                	 Criteria repositoryTypeCriteria = null;
                	 repositoryType = repositoryType.trim();
                     if(repositoryType.equals("1")){           // Local Repository Should be 1 
                         repositoryTypeCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), OSDDriverLibrary.getInstance().getLibraryIDs(), QueryConstants.NOT_IN);
                     }
                     else{                                      // Shared REpository is 2
                    	 repositoryTypeCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), OSDDriverLibrary.getInstance().getLibraryIDs(), QueryConstants.IN);
                     }
                     if(queryCriteria != null){
                         queryCriteria = queryCriteria.and(repositoryTypeCriteria);
                     }
                     else{
                         queryCriteria = repositoryTypeCriteria;
                     }
                 }
                 // Filter the drivers based on the Availablity Filter
                 queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("HardwareTargetOSMapping", "IS_DRIVER_AVAILABLE"), true, QueryConstants.EQUAL));
                 // Only here does the combined criteria replace the query's own.
                 query.setCriteria(queryCriteria);
                 // These attributes hold the trimmed or rebuilt values, with architecture stored
                 // as a boxed Integer; none are set if anything above threw.
                 request.setAttribute("manufacturerName",manufacturerName);
                 request.setAttribute("manufacturerList", manufacturerList);
                 request.setAttribute("modelName",modelName);
                 request.setAttribute("modelList",modelList);
                 request.setAttribute("peToolVersion",peToolVersion);
                 request.setAttribute("repositoryType",repositoryType);
                 request.setAttribute("architecture",architecture);
              }
              catch(Exception e){
                  osdLogger.log(Level.WARNING, "Caught Exception in DisplayDriversTRAction...", e);
              }
              // Runs on both paths, so the table is still retrieved after a logged failure.
              super.setCriteria(query, viewCtx);
        }
}
