@echo off
rem Controls the OS Deployer PXE (TFTP) server: -i install, -t start, -p stop, -r remove the service.
set SERVER_HOME=%~dp0..
if "%1"=="-t" java -Dserver.home="%SERVER_HOME%" -cp "%SERVER_HOME%\lib\*" com.me.osd.server.start.tftpstarter.TFTPStarter
