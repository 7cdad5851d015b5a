<html><body><p>About: this page is open to everyone.</p></body></html>
