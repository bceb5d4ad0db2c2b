' Prints the projects of a Quality Center domain that a user may see.
' Usage:  cscript getQCProjects.vbs <url> <user> <password> <domain>
' Output: <projects><project>NAME</project>...</projects>, or <error>MESSAGE</error> on failure.
Option Explicit
On Error Resume Next

Dim td, project, xml
If WScript.Arguments.Count < 4 Then Fail "Usage: getQCProjects.vbs url user password domain"
Set td = Login(WScript.Arguments(0), WScript.Arguments(1), WScript.Arguments(2))
xml = "<projects>"
For Each project In td.VisibleProjects(WScript.Arguments(3))
    xml = xml & "<project>" & Escape(project) & "</project>"
Next
Check "Could not read the projects of domain " & WScript.Arguments(3)
xml = xml & "</projects>"
td.Logout
td.ReleaseConnection
WScript.Echo xml
WScript.Quit 0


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
