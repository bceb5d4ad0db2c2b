' Checks that a Quality Center user can open a project of a domain.
' Usage:  cscript validateQCDomainAndProject.vbs <url> <user> <password> <domain> <project>
' Output: <valid/>, or <error>MESSAGE</error> when the project cannot be opened.
Option Explicit
On Error Resume Next

Dim td
If WScript.Arguments.Count < 5 Then Fail "Usage: validateQCDomainAndProject.vbs url user password domain project"
Set td = ConnectProject(WScript.Arguments(0), WScript.Arguments(1), WScript.Arguments(2), WScript.Arguments(3), WScript.Arguments(4))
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
