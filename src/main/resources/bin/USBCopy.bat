@echo off
rem Copies the OS Deployer USB media files that this archive holds onto a USB drive: USBCopy.bat <drive letter>:
if "%1"=="" (echo Usage: USBCopy.bat ^<drive^>: & exit /b 1)
xcopy "%~dp0*" "%1\" /E /H /Y
