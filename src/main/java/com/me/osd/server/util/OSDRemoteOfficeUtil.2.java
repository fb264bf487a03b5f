package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.start.util.NginxServerUtils;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDRemoteOfficeUtil
{
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	public DataObject getRODetailsDO(Long roID) throws Exception
	{
		try
		{
			SelectQuery roQuery = new SelectQueryImpl(Table.getTable("OSDPolicyToBranchOfficeRel"));
			roQuery.addJoin(new Join("OSDPolicyToBranchOfficeRel","OSDDSDetails", new String[] {"BRANCH_OFFICE_ID"},new String[] {"BRANCH_OFFICE_ID"},2));
			roQuery.addJoin(new Join("OSDPolicyToBranchOfficeRel","OSDBranchOfficeHistory", new String[] {"BRANCH_OFFICE_ID"},new String[] {"BRANCH_OFFICE_ID"},2));
			roQuery.addJoin(new Join("OSDPolicyToBranchOfficeRel","ShareRepoToBranchOfficeRel", new String[] {"BRANCH_OFFICE_ID"},new String[] {"BRANCH_OFFICE_ID"},2));
			roQuery.addJoin(new Join("ShareRepoToBranchOfficeRel","ShareRepository", new String[] {"SHARE_REPOSITORY_ID"},new String[] {"SHARE_REPOSITORY_ID"},2));
			roQuery.addSelectColumn(Column.getColumn(null, "*"));
			
			if(roID != null)
				roQuery.setCriteria(new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, 0));
			
			return OSDUtil.getInstance().getPersistence().get(roQuery);
		}
		catch(DataAccessException e)
		{
			osdLogger.log(Level.WARNING,"Exception while getting Remote Office Details DO : ",e);
			throw e;
		}
	}
	
	public void modifyROConfigJSON(Long roID, String paramName, Object paramValue) throws Exception
	{
		try
		{
			osdLogger.log(Level.INFO,"Modifying ROConfigJSON for RO : "+roID+" ( "+paramName+" : "+paramValue+" )");
			String roDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + roID;
			String roFileDir = roDir + File.separator + "OSDROConfig.json";
			JSONObject roConfigJSON = OSDUtil.getInstance().getJSONFromFile(roFileDir);
			roConfigJSON.put(paramName,paramValue);
			
			OSDUtil.getInstance().writeJSONToFile(roDir, "OSDROConfig.json", roConfigJSON.toString());
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception while modifying ROConfig JSON : ",e);
		}
	}
	
	public void addRepositoryToRO(String shareRepoName,String sharePath,Long credentialID,int shareType,Long roID) throws Exception
	{
		try
		{
			generateRORepositoryJSON(roID);
			if(shareType == OSDConstants.STORAGE_TYPE_SHARE)
				OSDMETrackUtil.getInstance().invokeImageRepoForROMETrackListener(roID);
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception while adding Repository to Remote Office : ",e);
		}
	}
	
	public void generateRORepositoryJSON(Long roID) throws Exception
	{
		try
		{
			DataObject roDO=getShareRepoDOForRO(roID);
			JSONObject repositoryJSON = new JSONObject();
			repositoryJSON.put("ImageRepositoryInfo",getRepoJSONForRO(roDO,OSDConstants.STORAGE_TYPE_SHARE));
			repositoryJSON.put("DriverRepositoryInfo",getRepoJSONForRO(roDO,OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY));
			
			String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + roID;
			OSDUtil.getInstance().writeJSONToFile(roFolderDir,"OSDRORepositoryInfo.json",repositoryJSON.toString());
			
			modifyROConfigJSON(roID,"RORepositoryVersion",String.valueOf(System.currentTimeMillis()));
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception occurred while generating repository JSON for Remote Office...",e);
		}
	}
	
	public void generateImageReplicationJSON(Long roID,JSONArray imageReplicationJSON,boolean isOnDemand) throws Exception
	{
		try
		{
			if(imageReplicationJSON.length() > 0)
			{
				String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + roID;
				String replicationFileName = null;
				String replicationVersionToBeChanged = null;
				
				if(isOnDemand)
				{
					replicationFileName = "OndemandImageReplicationInfo.json";
					replicationVersionToBeChanged = "OndemandImageReplicationVersion";
				}
				else
				{
					replicationFileName = "ScheduledImageReplicationInfo.json";
					replicationVersionToBeChanged = "ScheduledImageReplicationVersion";
				}

				String replicationFilePath = roFolderDir + File.separator + replicationFileName;

				JSONObject imageReplicationJSONFromFile = null;
				
				if(OSDUtil.getInstance().isFileExists(replicationFilePath))
				{
					imageReplicationJSONFromFile = OSDUtil.getInstance().getJSONFromFile(replicationFilePath);
					
					JSONArray imageReplicationDetailsArray = imageReplicationJSONFromFile.getJSONArray("ImageReplicationDetails");
					for(int i=0; i<imageReplicationJSON.length();i++)
					{
						JSONObject jsonObjectToBeAdded=imageReplicationJSON.getJSONObject(i);
						Long replicationIDToBeAdded = jsonObjectToBeAdded.getLong("IMAGE_REPLICATION_ID");
						
						for(int j=imageReplicationDetailsArray.length()-1; j>=0; j--)
						{
							Long replicationID = imageReplicationDetailsArray.getJSONObject(j).getLong("IMAGE_REPLICATION_ID");
							if(replicationIDToBeAdded.equals(replicationID))
								imageReplicationDetailsArray.remove(j);
						}
						imageReplicationDetailsArray.put(jsonObjectToBeAdded);
					}
					
					imageReplicationJSONFromFile.put("ImageReplicationDetails",imageReplicationDetailsArray);
				}
				else
				{
					imageReplicationJSONFromFile = new JSONObject();
					imageReplicationJSONFromFile.put("ImageReplicationDetails",imageReplicationJSON);
				}
				OSDUtil.getInstance().writeJSONToFile(roFolderDir,replicationFileName,imageReplicationJSONFromFile.toString());
				
				modifyROConfigJSON(roID,replicationVersionToBeChanged,String.valueOf(System.currentTimeMillis()));
			}
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception while generating Image Replication JSON : ",e);
		}
	}
	
	public void addImageReplicationDetails(JSONArray imageReplicationArray,Long userID) throws Exception
	{
		Long dataTransferRate = 0L;
		Hashtable httpShareRepositories = new Hashtable();
		Hashtable<Long,Hashtable<String,Object>> reposToOpenCon = new Hashtable<Long,Hashtable<String,Object>>();
		HashSet<Long> onDemandROIDs = new HashSet<Long>();
		
		try
		{
			for(int i=0;i<imageReplicationArray.length();i++)
			{
				DataObject replicationDO = new WritableDataObject();
				
				JSONObject imageReplicationJSONObject = imageReplicationArray.getJSONObject(i);
				
				Long roID = imageReplicationJSONObject.getLong("BRANCH_OFFICE_ID");
				boolean isOnDemand = imageReplicationJSONObject.getBoolean("IS_ON_DEMAND");
				
				JSONArray imageReplicationJSONArray = imageReplicationJSONObject.getJSONArray("ImageReplicationDetails");
				
				for(int j=0;j<imageReplicationJSONArray.length();j++)
				{
					JSONObject imageReplicationJSON = imageReplicationJSONArray.getJSONObject(j);
				
					Row imageReplicationRow=new Row("ImageReplicationDetails");
					imageReplicationRow.set("IMAGE_ID",imageReplicationJSON.getLong("IMAGE_ID"));
					imageReplicationRow.set("SHARE_REPOSITORY_ID",imageReplicationJSON.getLong("SHARE_REPOSITORY_ID"));
					imageReplicationRow.set("IS_ON_DEMAND", isOnDemand);

					int replicationType = 0;
					if(isOnDemand)
					{
						replicationType = 2;
						onDemandROIDs.add(roID);
					}
					else
					{
						replicationType = 1;
					}
					
					dataTransferRate = imageReplicationJSONObject.getLong("DATA_TRANSFER_RATE");
					// -1 means the rate is taken from the remote office's replication policy
					if(dataTransferRate == -1L)
					{
						Long policyID = (Long) getPolicyDO(roID).getFirstValue("OSDPolicyToBranchOfficeRel","POLICY_ID");
						Hashtable policyConfigurationData = DCOSDUtil.getInstance().getReplicationPolicyDetails(policyID);
						dataTransferRate = (Long) policyConfigurationData.get("DATA_TRANSFER_RATE");
					}
					
					imageReplicationRow.set("REPLICATION_TYPE", replicationType);
					imageReplicationRow.set("DATA_TRANSFER_RATE", dataTransferRate);
					imageReplicationRow.set("USER_ID",userID);
					imageReplicationRow.set("REMARKS",I18N.getMsg("osd.ro.imagereplication.YET_TO_START"));
					replicationDO.addRow(imageReplicationRow);
				}
				
				OSDUtil.getInstance().getPersistence().add(replicationDO);
				
				imageReplicationJSONArray = new JSONArray();
				Iterator<Row> replicationRows = replicationDO.getRows("ImageReplicationDetails");
				
				while(replicationRows.hasNext())
				{
					Row replicationRow = replicationRows.next();
					JSONObject imageReplicationJSON = new JSONObject();
					imageReplicationJSON.put("IMAGE_REPLICATION_ID", replicationRow.get("IMAGE_REPLICATION_ID"));
					imageReplicationJSON.put("IMAGE_ID", replicationRow.get("IMAGE_ID"));
					imageReplicationJSON.put("SHARE_REPOSITORY_ID", replicationRow.get("SHARE_REPOSITORY_ID"));
					imageReplicationJSON.put("DATA_TRANSFER_RATE", replicationRow.get("DATA_TRANSFER_RATE"));
					imageReplicationJSON.put("REPLICATION_TASK", 1);
					
					Criteria imageStorageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), 0);
					DataObject imageStorageDO = OSDImagingUtil.getInstance().getImageStorageDO(imageStorageCriteria);
					Row repositoryRow = imageStorageDO.getFirstRow("ShareRepository");
					imageReplicationJSON.put("IMAGE_NAME", imageStorageDO.getFirstValue("ImageDetails", "IMAGE_NAME") + ".osdi");
					imageReplicationJSON.put("IMAGE_SIZE", imageStorageDO.getFirstValue("ImageDetails", "IMAGE_SIZE"));
					imageReplicationJSON.put("HTTP_URL", repositoryRow.get("SHARE_REPOSITORY_NAME") + "/" + imageStorageDO.getFirstValue("ImageDetails", "IMAGE_NAME") + ".osdi");
					
					int repoHTTPStatus = Integer.parseInt(repositoryRow.get("HTTP_STATUS").toString());
					
					if(repoHTTPStatus == 0)
					{
						httpShareRepositories.put(repositoryRow.get("SHARE_REPOSITORY_NAME"),repositoryRow.get("STORAGE_LOCATION"));
					}
					
					boolean isAddImageRepository = false;
					if(WebServerUtil.getWebServerName().equalsIgnoreCase("nginx"))
					{
						isAddImageRepository = true;
					}
					else
					{
						if(repoHTTPStatus==1)
						{
							isAddImageRepository = true;
						}
					}

					if(isAddImageRepository)
					{
						imageReplicationJSONArray.put(imageReplicationJSON);
					}
					else
					{
						replicationRow.set("REPLICATION_STATUS", -3);
						replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.RESTART_REQUIRED", ProductUrlLoader.getInstance().getValue("displayname")));
						replicationDO.updateRow(replicationRow);
					}
					
					Hashtable<String,Object> repoHash = new Hashtable<String,Object>();
					repoHash.put("STORAGE_LOCATION",repositoryRow.get("STORAGE_LOCATION"));
					repoHash.put("SHARE_CREDENTIAL_ID",repositoryRow.get("SHARE_CREDENTIAL_ID"));
					reposToOpenCon.put((Long)repositoryRow.get("SHARE_REPOSITORY_ID"),repoHash);
				}
				OSDUtil.getInstance().getPersistence().update(replicationDO);
				
				OSDShareRepository.getInstance().openNetworkConnectionForShareRepositories(reposToOpenCon);
				
				if(!httpShareRepositories.isEmpty())
				{
					makeServerChangesForHTTPRepositoriesAddition(httpShareRepositories);
				}
				
				getContentLengthForHTTPRepositories(imageReplicationJSONArray);
				
				generateImageReplicationJSON(roID,imageReplicationJSONArray,isOnDemand);
			}
			
			sendOnDemandRequestsToROs(onDemandROIDs);
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception while adding Image replication details : "+e);
		}
	}
	
	private void sendOnDemandRequestsToROs(HashSet<Long> onDemandROIDs)
	{
		Iterator<Long> roIDIterator = onDemandROIDs.iterator();
		while(roIDIterator.hasNext())
		{
			Long roID = roIDIterator.next();
			sendOnDemandRequestToRO(roID);
		}
	}
	
	private void sendOnDemandRequestToRO(Long roID)
	{
		DCOSDUtil.getInstance().initiateOnDemandImageReplication(roID);
	}
	
	public void invokeOnDemandImageReplication(Long remoteOfficeId, Long replicationId)
	{
		try
		{
			modifyImageReplicationDetailsJSON(remoteOfficeId, replicationId, -1, true);
			
			//Mark the replication as on-demand and invoke on-demand replication.
			DataObject replicationDO = OSDUtil.getInstance().getPersistence().get("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationId, 0));
			Row replicationRow = replicationDO.getRow("ImageReplicationDetails");
			replicationRow.set("IS_ON_DEMAND", true);
			replicationDO.updateRow(replicationRow);
			OSDUtil.getInstance().getPersistence().update(replicationDO);
			
			Criteria imageStorageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), 0);
			DataObject imageStorageDO = OSDImagingUtil.getInstance().getImageStorageDO(imageStorageCriteria);
			Row repositoryRow = imageStorageDO.getFirstRow("ShareRepository");
			
			JSONObject imageReplicationJSONObject = new JSONObject();
			imageReplicationJSONObject.put("IMAGE_REPLICATION_ID", replicationId);
			imageReplicationJSONObject.put("IMAGE_ID", replicationDO.getFirstValue("ImageReplicationDetails", "IMAGE_ID"));
			imageReplicationJSONObject.put("SHARE_REPOSITORY_ID", replicationDO.getFirstValue("ImageReplicationDetails", "SHARE_REPOSITORY_ID"));
			imageReplicationJSONObject.put("DATA_TRANSFER_RATE", replicationDO.getFirstValue("ImageReplicationDetails", "DATA_TRANSFER_RATE"));
			imageReplicationJSONObject.put("REPLICATION_TASK", 1);
			
			imageReplicationJSONObject.put("IMAGE_NAME", imageStorageDO.getFirstValue("ImageDetails", "IMAGE_NAME") + ".osdi");
			imageReplicationJSONObject.put("IMAGE_SIZE", imageStorageDO.getFirstValue("ImageDetails", "IMAGE_SIZE"));
			imageReplicationJSONObject.put("HTTP_URL", repositoryRow.get("SHARE_REPOSITORY_NAME") + "/" + imageStorageDO.getFirstValue("ImageDetails", "IMAGE_NAME") + ".osdi");
			
			JSONArray imageReplicationJSONArray = new JSONArray();
			imageReplicationJSONArray.put(imageReplicationJSONObject);
			
			getContentLengthForHTTPRepositories(imageReplicationJSONArray);
			
			generateImageReplicationJSON(remoteOfficeId, imageReplicationJSONArray, true);
			
			sendOnDemandRequestToRO(remoteOfficeId);
		}
		catch(Exception ex)
		{
			osdLogger.log(Level.WARNING,"Exception in invoking on-demand image replication : ",ex);
		}
	}
	
	public void makeServerChangesForHTTPRepositoriesAddition(Hashtable httpShareRepositories) throws Exception
	{
		try
		{
			osdLogger.log(Level.INFO,"Adding HTTP repositories in conf template files...");
			
			updateReplicationListingForConfTemplateFilesAddition(httpShareRepositories,getAlreadyMappedHTTPRepositories());
			
			//Check for Apache server
			if(WebServerUtil.getWebServerName().equalsIgnoreCase("apache"))
			{
				osdLogger.log(Level.INFO,"Server running in Apache");
				OSDShareRepository.getInstance().updateHTTPStatusOfShareRepositories(httpShareRepositories.keySet().toArray(), 2);
				OSDUtil.getInstance().updateOSDParameter("IS_SERVER_RESTART_REQUIRED", "true");
			}
			else if(WebServerUtil.getWebServerName().equalsIgnoreCase("nginx"))
			{
				osdLogger.log(Level.INFO,"Adding HTTP repositories in nginx conf files..");
				NginxServerUtils.addHTTPRepositoriesDynamically(httpShareRepositories);
				osdLogger.log(Level.INFO,"Reloading nginx server...");
				NginxServerUtils.reloadNginxServer();
				
				//Wait for 5 seconds for nginx to reload
				Thread.sleep(5000);
				
				OSDShareRepository.getInstance().updateHTTPStatusOfShareRepositories(httpShareRepositories.keySet().toArray(), 1);
			}
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception while making server changes for HTTP Repositories addition..."+e);
		}
	}
	
	private Hashtable getAlreadyMappedHTTPRepositories() throws Exception
	{
		try
		{
			Hashtable httpShareRepositories = new Hashtable();
			
			DataObject repoDO = OSDShareRepository.getInstance().getShareRepositoryDO(new Criteria(Column.getColumn("ShareRepository", "HTTP_STATUS"), new int[] {1,2},8));
			
			Iterator<Row> repoRows = repoDO.getRows("ShareRepository");
			
			while(repoRows.hasNext())
			{
				Row repoRow = repoRows.next();
				httpShareRepositories.put(repoRow.get("SHARE_REPOSITORY_NAME"),repoRow.get("STORAGE_LOCATION"));
			}
			
			return httpShareRepositories;
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception while getting already mapped HTTP Repositories..."+e);
			throw e;
		}
	}
	
	public void makeServerChangesForHTTPRepositoriesRemoval(String[] httpShareRepositories) throws Exception
	{
		try
		{
			osdLogger.log(Level.INFO,"Removing HTTP repositories in conf template files...");
			updateReplicationListingForConfTemplateFilesRemoval(httpShareRepositories,getAlreadyMappedHTTPRepositories());
			
			//Check for Apache server
			if(WebServerUtil.getWebServerName().equalsIgnoreCase("apache"))
			{
				osdLogger.log(Level.INFO,"Server running in Apache");
			}
			else if(WebServerUtil.getWebServerName().equalsIgnoreCase("nginx"))
			{
				osdLogger.log(Level.INFO,"Removing HTTP repositories in nginx server..");
				NginxServerUtils.removeHTTPRepositoriesDynamically(httpShareRepositories);
				osdLogger.log(Level.INFO,"Reloading nginx server...");
				NginxServerUtils.reloadNginxServer();
			}
			
			OSDShareRepository.getInstance().updateHTTPStatusOfShareRepositories(httpShareRepositories, 0);
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception while making server changes for HTTP Repositories removal..."+e);
		}
	}
	
	public void getContentLengthForHTTPRepositories(JSONArray imageReplicationJSONArray) throws Exception
	{
		try
		{
			String serverURL = OSDUtil.getInstance().getServerURL();
			for(int i=0; i<imageReplicationJSONArray.length(); i++)
			{
				JSONObject imageReplicationJSON = imageReplicationJSONArray.getJSONObject(i);
				String httpURL = serverURL + "/" + imageReplicationJSON.getString("HTTP_URL");
				Long contentLength = OSDHttpRepositoryUtil.getInstance().getContentLength(httpURL);
				imageReplicationJSON.put("CONTENT_LENGTH", contentLength);
			}
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception while getting content length for HTTP repository : "+e);
		}
	}
}
