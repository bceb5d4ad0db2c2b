' Checks that a Quality Center user can open a project of a domain and that it has a requirement type.
' Every requirement type is listed.
' Usage:  cscript validateQCDomainAndProjectAndRequirementType.vbs <url> <user> <password> <domain> <project> <type>
' Output: <valid/>, or <error>MESSAGE</error> when the project cannot be opened or lacks the type.
Option Explicit
On Error Resume Next

Const REQUIREMENT_ENTITY = 1 ' entity type of requirements in the customization types
Const ALL_TYPES = True

Dim td
If WScript.Arguments.Count < 6 Then Fail "Usage: validateQCDomainAndProjectAndRequirementType.vbs url user password domain project type"
Set td = ConnectProject(WScript.Arguments(0), WScript.Arguments(1), WScript.Arguments(2), WScript.Arguments(3), WScript.Arguments(4))
If Not RequirementTypes(td).Exists(WScript.Arguments(5)) Then
    Fail "Unknown requirement type " & WScript.Arguments(5) & " in project " & WScript.Arguments(4)
End If
td.Disconnect
td.Logout
td.ReleaseConnection
WScript.Echo "<valid/>"
WScript.Quit 0


' Logs the user in and opens the project of the domain.
Function ConnectProject(url, user, password, domain, project)
    On Error Resume Next
    Dim connection
    Set connection = Login(url, user, password)
    connection.Connect domain, project
    Check "Could not open project " & project & " of domain " & domain
    Set ConnectProject = connection
End Function

' The requirement types of the open project (Quality Center 10 and later).
Function RequirementTypes(connection)
    On Error Resume Next
    Dim reqType, names
    Set names = CreateObject("Scripting.Dictionary")
    For Each reqType In connection.Customization.Types.GetEntityCustomizationTypes(REQUIREMENT_ENTITY)
        If ALL_TYPES Or (reqType.Name <> "Folder" And reqType.Name <> "Group") Then
            names.Add reqType.Name, reqType.Name
        End If
    Next
    Check "Could not read the requirement types"
    Set RequirementTypes = names
End Function

' Opens a connection to the server and logs the user in.
Function Login(url, user, password)
    On Error Resume Next
    Dim connection
    Set connection = CreateObject("TDApiOle80.TDConnection")
    Check "Could not create the Quality Center connection (is the Quality Center client installed?)"
    connection.InitConnectionEx url
    Check "Could not connect to " & url
    connection.Login user, password
    Check "Could not log in as " & user
    Set Login = connection
End Function

' Ends the script with an error element when the last call failed.
Sub Check(message)
    If Err.Number <> 0 Then
        Fail message & ": " & Err.Description
    End If
End Sub

Sub Fail(message)
    WScript.Echo "<error>" & Escape(message) & "</error>"
    WScript.Quit 0
End Sub

Function Escape(text)
    Escape = Replace(Replace(Replace(Replace(CStr(text), "&", "&amp;"), "<", "&lt;"), ">", "&gt;"), """", "&quot;")
End Function
