@rem Stand-in for the Windows ADK's copype.cmd: marks this folder as an installed WinPE tool (osd.winpe.tools).
